// Stand-in for the app's server (not the real backend): the stand-in's route table (one handler per
// WebService method, POST api/<method>) and the account, look-up and contact endpoints.
package standin;

import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Store.*;

final class Api {

    interface Handler {
        Object handle(Req r);
    }

    /** One call: the JSON body, the signed-in user (null on the open calls), the Cookie header and the store. */
    static final class Req {
        final JsonObject q;
        final JsonObject user;
        final String cookie;
        final Store db;
        final StandInServer server;

        Req(JsonObject q, JsonObject user, String cookie, Store db, StandInServer server) {
            this.q = q;
            this.user = user;
            this.cookie = cookie;
            this.db = db;
            this.server = server;
        }
    }

    /** A refused call: answered as HTTP 200 with success:false and error{message, details}. */
    static final class Fail extends RuntimeException {
        final String details;

        Fail(String message, String details) {
            super(message);
            this.details = details;
        }
    }

    static Fail fail(String message, String details) {
        return new Fail(message, details == null ? "" : details);
    }

    /** Calls that need no bearer token. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("login", "registerAccount", "forgotPassword", "externalLogin", "externalSignUp"));
    static final Map<String, Handler> ROUTES = new HashMap<>();

    static {
        ROUTES.put("login", Api::login);
        ROUTES.put("registerAccount", Api::registerAccount);
        ROUTES.put("forgotPassword", Api::forgotPassword);
        ROUTES.put("externalLogin", r -> external(r, false));
        ROUTES.put("externalSignUp", r -> external(r, true));
        ROUTES.put("changePassword", Api::changePassword);
        ROUTES.put("accountSetup", Api::accountSetup);
        ROUTES.put("getUserProfile", r -> profile(r.db, r.user));
        ROUTES.put("updateUserProfile", Api::updateUserProfile);
        ROUTES.put("getLanguageText", Api::getLanguageText);
        ROUTES.put("sync", Api::sync);
        ROUTES.put("getStorageAccessToken", r -> r.server.accessToken());
        ROUTES.put("getCountries", r -> list(r.db.all("countries")));
        ROUTES.put("getBankAccounts", r -> list(r.db.all("bankAccounts")));
        ROUTES.put("getReplacementReasons", r -> list(r.db.all("replacementReasons")));
        ROUTES.put("getNotReadyReasons", r -> list(r.db.all("notReadyReasons")));
        ROUTES.put("getBillingMethods", r -> list(r.db.where("billingMethods", m -> l(r.q, "category") <= 0 || l(m, "category") == l(r.q, "category"))));
        ROUTES.put("getSaleOrders", r -> list(r.db.where("saleOrders", v -> l(v, "contactId") == l(r.q, "id"))));
        ROUTES.put("searchGeoLocations", r -> list(r.db.where("geoLocations", g -> contains(s(g, "name"), s(r.q, "KeyWord")) || contains(s(g, "title"), s(r.q, "KeyWord")))));
        ROUTES.put("searchModels", r -> list(r.db.where("models", m -> contains(s(o(m, "make"), "name") + " " + s(m, "name"), s(r.q, "name")))));
        ROUTES.put("searchContacts", Api::searchContacts);
        ROUTES.put("createUpdateContact", r -> saveContact(r, o(r.q, "person"), "CUSTOMER", "DRIVER", "ADDITIONAL_DRIVER"));
        ROUTES.put("createUpdateStaff", r -> saveContact(r, o(r.q, "staff"), "DRIVER", "ADDITIONAL_DRIVER"));
        Fleet.routes(ROUTES);
        Rentals.routes(ROUTES);
    }

    /** The user of an "Authorization: bearer <token>" header, or null. */
    static JsonObject user(Store db, String header) {
        if (header == null) return null;
        String token = header.trim().replaceFirst("(?i)^bearer\\s+", "");
        JsonObject t = db.first("tokens", x -> token.equals(s(x, "token")));
        return t == null ? null : db.byId("users", l(t, "userId"));
    }

    static JsonObject tenant(Store db, JsonObject user) {
        return db.byId("tenants", l(user, "tenantId"));
    }

    private static JsonElement session(Store db, JsonObject u) {
        String token = Store.token();
        db.arr("tokens").add(obj("token", token, "userId", l(u, "id"), "issuedAt", now()));
        LoginResponse res = new LoginResponse(token, (int) l(u, "staffId"), s(u, "userName"), s(u, "email"), s(tenant(db, u), "name"),
                false, has(u, "locationId") ? (int) l(u, "locationId") : null, b(u, "isModified"));
        res.setMaxDiscountPercent((float) d(u, "maxDiscountPercent"));
        return GSON.toJsonTree(res);
    }

    private static Object login(Req r) {
        String name = str(r.q, "usernameOrEmailAddress");
        JsonObject u = r.db.first("users", x -> name.equalsIgnoreCase(s(x, "email")) || name.equalsIgnoreCase(s(x, "userName")));
        if (u == null || !String.valueOf(s(r.q, "password")).equals(s(u, "password")))
            throw fail("Login failed!", "Invalid user name or password");
        return session(r.db, u);
    }

    private static void checkPassword(String password) {
        if (password.length() < 6) throw fail("Password is too short", "The password must have at least 6 characters");
    }

    private static JsonObject newUser(Store db, String email, String tenantName, String first, String last, String country) {
        if (db.first("users", x -> email.equalsIgnoreCase(s(x, "email"))) != null)
            throw fail("Registration failed", "The email address " + email + " is already registered");
        JsonObject tenant = db.add("tenants", obj("name", tenantName));
        String name = (first + " " + last).trim().isEmpty() ? email.substring(0, email.indexOf('@')) : (first + " " + last).trim();
        JsonObject staff = db.add("contacts", obj("name", name, "firstName", first.isEmpty() ? name : first, "email", email, "contactCategory", 1,
                "types", new JsonArray()));
        staff.getAsJsonArray("types").add("SALES_PERSON");
        staff.getAsJsonArray("types").add("DRIVER");
        JsonObject firstBranch = db.all("locations").isEmpty() ? null : db.all("locations").get(0);
        return db.add("users", obj("tenantId", l(tenant, "id"), "userName", email, "email", email, "name", name, "staffId", l(staff, "id"),
                "locationId", firstBranch == null ? null : l(firstBranch, "id"), "maxDiscountPercent", 0, "isModified", false,
                "countryCode", country, "logins", new JsonArray()));
    }

    private static Object registerAccount(Req r) {
        String email = str(r.q, "adminEmailAddress").toLowerCase(), password = String.valueOf(s(r.q, "password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("Registration failed", "A valid email address is required");
        checkPassword(password);
        String tenancy = str(r.q, "tenancyName").isEmpty() ? (str(r.q, "companyName").isEmpty() ? email.substring(0, email.indexOf('@')) : str(r.q, "companyName")) : str(r.q, "tenancyName");
        JsonObject u = newUser(r.db, email, tenancy, str(r.q, "firstName"), str(r.q, "lastName").replace("-", ""), str(r.q, "countryCode"));
        u.addProperty("password", password);
        u.addProperty("contactNo", str(r.q, "contactNo"));
        return obj("email", email);
    }

    private static Object forgotPassword(Req r) {
        String email = str(r.q, "email");
        r.db.arr("passwordResets").add(obj("email", email, "at", now(), "known", r.db.first("users", x -> email.equalsIgnoreCase(s(x, "email"))) != null));
        return new JsonObject();
    }

    /** Google sign-in: the provider token maps to a stored login, or (an ID token) to its email claim. */
    private static Object external(Req r, boolean signUp) {
        String provider = str(r.q, "Provider"), token = str(r.q, "Token");
        JsonObject claims = null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not an ID token: only a stored login can match
            }
        }
        String email = claims == null ? null : s(claims, "email");
        JsonObject u = r.db.first("users", x -> {
            for (JsonObject login : objs(x, "logins"))
                if (provider.equalsIgnoreCase(s(login, "provider")) && token.equals(s(login, "key"))) return true;
            return email != null && email.equalsIgnoreCase(s(x, "email"));
        });
        if (u == null && !signUp) throw fail("This account is not registered, please sign up first", provider);
        if (u == null) {
            if (email == null) throw fail("The sign-in token carries no email address", provider);
            u = newUser(r.db, email.toLowerCase(), email.substring(0, email.indexOf('@')), str(claims, "given_name"), str(claims, "family_name"), str(r.q, "countryCode"));
        }
        if (u.getAsJsonArray("logins") == null) u.add("logins", new JsonArray());
        u.getAsJsonArray("logins").add(obj("provider", provider, "key", token));
        return session(r.db, u);
    }

    private static Object changePassword(Req r) {
        if (!String.valueOf(s(r.q, "currentPassword")).equals(s(r.user, "password"))) throw fail("The current password is incorrect", "");
        checkPassword(String.valueOf(s(r.q, "newPassword")));
        r.user.addProperty("password", s(r.q, "newPassword"));
        return null;
    }

    private static Object accountSetup(Req r) {
        String name = str(r.q, "tenancyName");
        JsonObject mine = tenant(r.db, r.user);
        if (name.isEmpty()) throw fail("Company name is required", "");
        if (r.db.first("tenants", t -> t != mine && name.equalsIgnoreCase(s(t, "name"))) != null)
            throw fail("Company name is taken", "Another company is already registered as " + name);
        mine.addProperty("name", name);
        r.user.addProperty("contactNo", str(r.q, "contactNo"));
        r.user.addProperty("isModified", true);
        return null;
    }

    private static JsonObject profile(Store db, JsonObject u) {
        return obj("name", s(u, "name"), "emailAddress", s(u, "email"), "contactNo", s(u, "contactNo"), "companyName", s(tenant(db, u), "name"));
    }

    private static Object updateUserProfile(Req r) {
        String email = str(r.q, "emailAddress");
        if (!email.isEmpty() && r.db.first("users", x -> x != r.user && email.equalsIgnoreCase(s(x, "email"))) != null)
            throw fail("The email address is already used", email);
        if (!email.isEmpty()) r.user.addProperty("email", email);
        if (has(r.q, "name")) r.user.addProperty("name", str(r.q, "name"));
        if (has(r.q, "contactNo")) r.user.addProperty("contactNo", str(r.q, "contactNo"));
        if (!str(r.q, "companyName").isEmpty()) tenant(r.db, r.user).addProperty("name", str(r.q, "companyName"));
        return profile(r.db, r.user);
    }

    private static Object getLanguageText(Req r) {
        String lang = str(r.q, "languageName");
        JsonObject all = o(r.db.db, "translations");
        if (!has(all, lang)) throw fail("Language not supported", lang);
        return list(objs(all, lang));
    }

    /** The tenant's settings and its branches (as VehicleLocation: id as text, name). */
    private static Object sync(Req r) {
        JsonArray branches = new JsonArray();
        for (JsonObject b : r.db.all("locations")) branches.add(obj("id", String.valueOf(l(b, "id")), "name", s(b, "name")));
        JsonObject settings = copy(o(r.db.db, "settings"));
        settings.addProperty("termsConditionUrl", r.server.baseUrl() + "app/terms");
        return obj("settings", settings, "locations", branches);
    }

    /** A text of the seed translations in the language of an "Abp.Localization.CultureName=xx" cookie. */
    static String text(Store db, String cookie, String key, String fallback) {
        String lang = cookie != null && cookie.contains("CultureName=") ? cookie.replaceAll(".*CultureName=([^;]*).*", "$1").trim() : "en";
        for (JsonObject t : objs(o(db.db, "translations"), lang))
            if (key.equals(s(t, "key"))) return s(t, "targetValue");
        return fallback;
    }

    private static Object searchContacts(Req r) {
        String type = s(r.q, "contactType");
        List<JsonObject> rows = r.db.where("contacts", c -> {
            boolean typed = type == null;
            for (JsonElement t : has(c, "types") ? c.getAsJsonArray("types") : new JsonArray()) typed |= t.getAsString().equals(type);
            return typed && contains(s(c, "name"), s(r.q, "name")) && contains(s(c, "email"), s(r.q, "email"))
                    && (!has(r.q, "contactTypeId") || l(c, "contactCategory") == l(r.q, "contactTypeId"))
                    && (!has(r.q, "companyId") || l(c, "companyId") == l(r.q, "companyId"));
        });
        return list(rows);
    }

    /** Creates, or updates by email, a contact from a ContactPerson. */
    private static Object saveContact(Req r, JsonObject p, String... types) {
        if (p == null || str(p, "firstName").isEmpty()) throw fail("First name is required", "");
        String email = str(p, "email");
        String name = (str(p, "firstName") + " " + str(p, "middleName") + " " + str(p, "lastName")).replaceAll("\\s+", " ").trim();
        JsonObject c = email.isEmpty() ? null : r.db.first("contacts", x -> email.equalsIgnoreCase(s(x, "email")));
        if (c == null) c = r.db.add("contacts", obj("types", new JsonArray(), "contactCategory", 1));
        JsonArray docs = new JsonArray();
        for (JsonObject doc : objs(p, "identityDocuments")) {
            docs.add(obj("identityDocumentType", l(doc, "identityDocumentType"), "documentNo", s(doc, "documentNo")));
            if (l(doc, "identityDocumentType") == 3 || !has(c, "nationalId")) c.addProperty("nationalId", s(doc, "documentNo"));
        }
        merge(c, obj("name", name, "firstName", str(p, "firstName"), "email", email, "mobileNo", s(p, "mobileNo"), "identityDocuments", docs, "person", p));
        for (String t : types) if (!c.getAsJsonArray("types").contains(new com.google.gson.JsonPrimitive(t))) c.getAsJsonArray("types").add(t);
        return obj("id", l(c, "id"));
    }
}
