// Stand-in for the app's server (not the real backend): tariffs and rental agreements. Builds charge lines from
// the stored tariffs, computes charges from the dates, km and fuel the app sends, and opens (booking the vehicle),
// updates, signs and closes agreements in the store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Api.fail;
import static standin.Store.*;

final class Rentals {

    static final int RENTAL = 1, FUEL = 5, MILEAGE = 6;
    static final int DAILY = 1, WEEKLY = 2, MONTHLY = 3, FIXED = 6;

    static void routes(Map<String, Api.Handler> r) {
        r.put("getTariffCards", Rentals::getTariffCards);
        r.put("getAgreementWithTariff", Rentals::getAgreementWithTariff);
        r.put("calculateAgreementCharges", x -> compute(x.db, copy(x.q), "CLOSE".equals(s(x.q, "agreementOperation")), x.cookie));
        r.put("createUpdateAgreement", Rentals::createUpdateAgreement);
        r.put("closeAgreement", Rentals::closeAgreement);
        r.put("saveAgreementSignature", Rentals::saveAgreementSignature);
        r.put("getDiscountAuthCode", Rentals::getDiscountAuthCode);
        r.put("getAgreementById", x -> view(x.db, agreement(x.db, l(x.q, "id")), false));
        r.put("searchAgreement", x -> list(rows(x, false)));
        r.put("searchOpenAgreements", x -> list(rows(x, true)));
        r.put("getAgreementList", Rentals::getAgreementList);
    }

    static JsonObject agreement(Store db, long id) {
        JsonObject a = db.byId("agreements", id);
        if (a == null) throw fail("Agreement not found", "No agreement has id " + id);
        return a;
    }

    /** The agreement with its vehicle (model as a name, or as an object), movements and people. */
    static JsonObject view(Store db, JsonObject a, boolean modelObject) {
        JsonObject res = copy(a);
        res.add("vehicle", Fleet.view(db, db.byId("vehicles", l(a, "vehicleId")), modelObject));
        JsonArray moves = new JsonArray();
        for (JsonObject m : db.where("movements", m -> l(m, "agreementId") == l(a, "id"))) moves.add(copy(m));
        res.add("movements", moves);
        put(res, "customer", Fleet.contact(db, l(a, "customerId"), o(a, "customer")));
        put(res, "driver", Fleet.contact(db, l(a, "driverId"), o(a, "driver")));
        if (has(a, "additionalDriverId") || has(a, "additionalDriver"))
            put(res, "additionalDriver", Fleet.contact(db, l(a, "additionalDriverId"), o(a, "additionalDriver")));
        return res;
    }

    private static Object getTariffCards(Api.Req r) {
        LocalDateTime from = time(s(r.q, "fromDate")), to = time(s(r.q, "toDate"));
        LocalDateTime start = from == null ? LocalDateTime.now(ZoneOffset.UTC) : from, end = to == null ? start : to;
        return list(r.db.where("tariffCards", c -> !time(s(c, "validFrom")).isAfter(start) && (time(s(c, "validTo")) == null || !time(s(c, "validTo")).isBefore(end))));
    }

    /** One charge line per charge type of the group's tariffs (of the card, else the default ones). */
    static JsonArray chargeLines(Store db, long group, long card, long agreementType) {
        List<JsonObject> tariffs = db.where("tariffs", t -> l(t, "tariffGroupId") == group && l(t, "tariffCardId") == card);
        if (tariffs.isEmpty() && card != 0) tariffs = db.where("tariffs", t -> l(t, "tariffGroupId") == group && l(t, "tariffCardId") == 0);
        Map<Long, List<JsonObject>> byType = new LinkedHashMap<>();
        for (JsonObject t : tariffs) byType.computeIfAbsent(l(t, "chargesTypeId"), k -> new ArrayList<>()).add(t);
        JsonArray lines = new JsonArray();
        for (Map.Entry<Long, List<JsonObject>> e : byType.entrySet()) {
            JsonObject type = db.byId("chargesTypes", e.getKey()), main = e.getValue().get(0);
            for (JsonObject t : e.getValue()) if (b(t, "included")) main = t;
            JsonObject rateType = copy(db.byId("rateTypes", l(main, "rateTypeId")));
            JsonArray rateTypes = new JsonArray();
            rateTypes.add(rateType);
            JsonArray tariffList = new JsonArray();
            for (JsonObject t : e.getValue()) tariffList.add(copy(t));
            lines.add(obj("id", db.nextId(), "agreementId", 0, "agreementType", agreementType, "chargesTypeId", e.getKey(),
                    "chargesType", obj("id", e.getKey(), "name", s(type, "name"), "chargesCategory", l(type, "chargesCategory")),
                    "rateTypeId", l(main, "rateTypeId"), "rateType", rateType, "rateTypes", rateTypes, "rate", d(main, "rate"), "units", 0, "charges", 0,
                    "tax", 0, "limit", d(main, "limit"), "excessRate", d(main, "excessRate"), "included", b(main, "included"),
                    "accepted", b(type, "mandatory") || b(main, "included"), "isMandatory", b(type, "mandatory"), "taxable", b(type, "taxable"),
                    "applyOnClosing", b(type, "applyOnClosing"), "tariff", e.getValue().size() > 1 ? tariffList : null, "notes", ""));
        }
        return lines;
    }

    private static Object getAgreementWithTariff(Api.Req r) {
        long group = l(r.q, "tariffGroupId");
        JsonArray lines = chargeLines(r.db, group, l(r.q, "tariffCardId"), l(r.q, "agreementType"));
        if (lines.size() == 0) throw fail(Api.text(r.db, r.cookie, "NoTariff", "No tariff is defined for this vehicle group"), "Tariff group " + group);
        JsonObject driver = Fleet.contact(r.db, l(o(r.q, "driver"), "id"), o(r.q, "driver"));
        JsonObject a = obj("startDate", s(r.q, "startDateTime"), "endDate", str(r.q, "returnDateTime").isEmpty() ? null : s(r.q, "returnDateTime"),
                "agreementType", has(r.q, "agreementType") ? l(r.q, "agreementType") : null, "tariffCardId", has(r.q, "tariffCardId") ? l(r.q, "tariffCardId") : null,
                "agreementCategory", Math.max(1, l(driver, "contactCategory")), "taxPercent", d(o(r.db.db, "settings"), "taxPercent"), "charges", lines);
        return compute(r.db, a, false, r.cookie);
    }

    static double round2(double x) {
        return Math.round(x * 100) / 100.0;
    }

    /**
     * Charges from the dates (units = rental days), km and fuel: daily, weekly (rate/7 a day), monthly (rate/30 a day)
     * or fixed rates; on closing also excess km over limit x days and missing fuel eighths. Discounts, tax and totals
     * over the accepted lines. Every other field is kept.
     */
    static JsonObject compute(Store db, JsonObject a, boolean closing, String cookie) {
        List<JsonObject> moves = objs(a, "movements");
        JsonObject first = moves.isEmpty() ? null : moves.get(0), last = moves.isEmpty() ? null : moves.get(moves.size() - 1);
        LocalDateTime start = time(s(a, "startDate"));
        LocalDateTime end = closing && has(o(last, "inDetail"), "dateTime") ? time(s(o(last, "inDetail"), "dateTime")) : time(s(a, "endDate"));
        if (start == null) throw fail("The agreement has no start date", "");
        if (end != null && end.isBefore(start)) throw fail(Api.text(db, cookie, "InvalidDates", "Return date can't be before the date out"), "");
        int days = end == null ? 1 : days(start, end);
        double driven = 0;
        for (JsonObject m : moves)
            if (o(m, "inDetail") != null && d(o(m, "inDetail"), "km") > 0) driven += Math.max(0, d(o(m, "inDetail"), "km") - d(o(m, "outDetail"), "km"));
        double missingFuel = Math.max(0, Math.round((d(o(first, "outDetail"), "fuelLevel") - d(o(last, "inDetail"), "fuelLevel")) * 8));
        double pct = b(a, "isTaxExempted") ? 0 : d(a, "taxPercent") > 0 ? d(a, "taxPercent") : d(o(db.db, "settings"), "taxPercent");
        double taxable = 0, discount = 0, net = 0;
        for (JsonObject c : objs(a, "charges")) {
            long category = l(o(c, "chargesType"), "chargesCategory"), rateType = l(c, "rateTypeId");
            double rate = d(c, "rate"), units, charge;
            if (b(c, "applyOnClosing")) {
                units = !closing ? 0 : category == MILEAGE ? Math.max(0, driven - d(c, "limit") * days) : category == FUEL ? missingFuel : 1;
                charge = category == MILEAGE ? units * d(c, "excessRate") : units * rate;
            } else {
                units = days;
                charge = rateType == FIXED ? rate : rateType == WEEKLY ? days * rate / 7 : rateType == MONTHLY ? days * rate / 30 : days * rate;
            }
            c.addProperty("units", units);
            c.addProperty("charges", round2(charge));
            c.addProperty("tax", 0);
            if (!b(c, "accepted")) continue;
            double off = round2(charge * d(c, "discountPercent") / 100);
            discount += off;
            net += charge - off;
            if (b(c, "taxable")) {
                taxable += charge - off;
                c.addProperty("tax", round2((charge - off) * pct / 100));
            }
        }
        double tax = round2(taxable * pct / 100);
        a.addProperty("taxPercent", pct);
        a.addProperty("discount", round2(discount));
        a.addProperty("tax", tax);
        a.addProperty("totalCharges", round2(net + tax));
        return a;
    }

    private static JsonObject discountCode(Store db, String code) {
        JsonObject c = db.first("discountCodes", x -> str(x, "code").equalsIgnoreCase(code.trim()));
        if (c == null) throw fail("Invalid discount code", code);
        if (b(c, "isUsed")) throw fail("This discount code has already been used", code);
        LocalDateTime issued = has(c, "issuedAt") ? time(s(c, "issuedAt")) : db.seededAt;
        if (issued.plusHours(l(c, "validForHours")).isBefore(LocalDateTime.now(ZoneOffset.UTC))) throw fail("This discount code has expired", code);
        return c;
    }

    private static Object getDiscountAuthCode(Api.Req r) {
        return discountCode(r.db, str(r.q, "id"));
    }

    private static void useDiscountCode(Api.Req r, JsonObject a) {
        if (l(r.q, "discountAuthCodeId") <= 0) return;
        JsonObject c = r.db.byId("discountCodes", l(r.q, "discountAuthCodeId"));
        if (c == null) throw fail("Invalid discount code", "");
        discountCode(r.db, s(c, "code")).addProperty("isUsed", true);
        c.addProperty("status", "Used");
        a.addProperty("discountAuthCodeId", l(c, "id"));
    }

    /** A new agreement books the vehicle (BKD) with a reserved movement that the check-out later takes over. */
    private static Object createUpdateAgreement(Api.Req r) {
        JsonObject in = o(r.q, "agreement");
        if (in == null) throw fail("The agreement is missing", "");
        JsonObject a;
        if (l(in, "id") == 0) {
            JsonObject v = Fleet.vehicle(r.db, l(in, "vehicleId"));
            if (l(in, "customerId") == 0 && o(in, "customer") == null) throw fail("A customer is required", "");
            String why = Fleet.refusal(r.db, v, obj(), Fleet.AGREEMENT);
            if (why != null || !"IDL".equals(s(v, "statusId"))) throw fail(why != null ? why : "Vehicle " + s(v, "plateNo") + " is booked", "");
            a = merge(new JsonObject(), without(in, "id", "vehicle", "movements", "agreementOperation"));
            useDiscountCode(r, a);
            r.db.add("agreements", a);
            a.addProperty("agreementNo", String.format("AG%05d", l(a, "id")));
            a.addProperty("status", 1);
            JsonObject out = objs(in, "movements").isEmpty() ? new JsonObject() : copy(o(objs(in, "movements").get(0), "outDetail"));
            JsonObject booked = r.db.add("movements", obj("movementTypeId", Fleet.AGREEMENT, "vehicleId", l(v, "id"), "agreementId", l(a, "id"),
                    "agreementType", has(a, "agreementType") ? l(a, "agreementType") : null, "refNo", s(a, "agreementNo"),
                    "contactId", String.valueOf(l(in, "customerId")), "contact", Fleet.contact(r.db, l(in, "customerId"), o(in, "customer")),
                    "outDetail", out, "outDetail_LocationId", has(r.user, "locationId") ? l(r.user, "locationId") : null, "isComplete", false,
                    "outDetail_GeoLocation", copy(o(in, "pickupLocation"))));
            booked.addProperty("_state", "reserved");
            v.addProperty("statusId", "BKD");
        } else {
            a = agreement(r.db, l(in, "id"));
            if (l(a, "status") != 1) throw fail("Agreement " + s(a, "agreementNo") + " is closed", "");
            useDiscountCode(r, a);
            merge(a, without(in, "id", "vehicle", "vehicleId", "movements", "agreementNo", "status", "agreementOperation"));
        }
        if (has(r.q, "tariffCardId")) a.addProperty("tariffCardId", l(r.q, "tariffCardId"));
        if (o(r.q, "advance") != null) {
            a.add("_advance", copy(o(r.q, "advance")));
            a.addProperty("advance", d(o(r.q, "advance"), "amount"));
        }
        if (o(r.q, "deposit") != null) {
            a.add("_deposit", copy(o(r.q, "deposit")));
            a.addProperty("deposit", d(o(r.q, "deposit"), "amount"));
        }
        return obj("id", l(a, "id"), "agreementNo", s(a, "agreementNo"));
    }

    /** Closing needs the vehicle checked in; a booking that never went out is released. */
    private static Object closeAgreement(Api.Req r) {
        JsonObject in = o(r.q, "agreement");
        JsonObject a = agreement(r.db, l(in, "id"));
        if (l(a, "status") != 1) throw fail("Agreement " + s(a, "agreementNo") + " is already closed", "");
        for (JsonObject m : r.db.where("movements", m -> l(m, "agreementId") == l(a, "id")))
            if ("out".equals(Fleet.state(m)))
                throw fail("Check the vehicle in before closing the agreement", "Vehicle " + s(r.db.byId("vehicles", l(m, "vehicleId")), "plateNo") + " is still out");
        for (JsonObject m : r.db.where("movements", m -> l(m, "agreementId") == l(a, "id") && "reserved".equals(Fleet.state(m)))) {
            m.addProperty("_state", "cancelled");
            JsonObject v = r.db.byId("vehicles", l(m, "vehicleId"));
            if ("BKD".equals(s(v, "statusId")) && Fleet.inState(r.db, l(v, "id"), "reserved") == null) v.addProperty("statusId", "IDL");
        }
        for (String k : new String[]{"charges", "discount", "tax", "totalCharges", "taxPercent", "notes", "notes2"})
            if (has(in, k)) a.add(k, in.get(k).deepCopy());
        a.addProperty("status", 2);
        a.addProperty("closedAt", now());
        return obj("id", l(a, "id"), "agreementNo", s(a, "agreementNo"), "status", 2);
    }

    private static Object saveAgreementSignature(Api.Req r) {
        JsonObject a = agreement(r.db, l(r.q, "agreementId") > 0 ? l(r.q, "agreementId") : l(r.q, "id"));
        if (l(a, "status") != 1) throw fail("Agreement " + s(a, "agreementNo") + " is closed", "");
        if (str(o(r.q, "signature"), "guid").isEmpty()) throw fail("The signature is missing", "");
        a.add("signature", copy(o(r.q, "signature")));
        return null;
    }

    /** Open agreements by number (exact match first): SearchAgreement rows, or SearchOpenAgreement rows of unsigned ones. */
    private static List<JsonObject> rows(Api.Req r, boolean unsigned) {
        String no = str(r.q, "agreementNo");
        List<JsonObject> found = r.db.where("agreements", a -> l(a, "status") == 1 && contains(s(a, "agreementNo"), no) && !(unsigned && has(a, "signature")));
        found.sort(Comparator.comparing(a -> !str(a, "agreementNo").equalsIgnoreCase(no)));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : found)
            out.add(!unsigned ? obj("id", l(a, "id"), "agreementNo", s(a, "agreementNo"))
                    : obj("id", l(a, "id"), "agreementNo", s(a, "agreementNo"), "agreementId", l(a, "id"), "startDate", s(a, "startDate"),
                    "customer", Fleet.contact(r.db, l(a, "customerId"), o(a, "customer")),
                    "vehicle", Fleet.view(r.db, r.db.byId("vehicles", l(a, "vehicleId")), false), "viewUrl", r.server.baseUrl() + "app/agreements/" + l(a, "id")));
        return out;
    }

    /** Open agreements whose vehicle is out ("HIR"), or all open ones. */
    private static Object getAgreementList(Api.Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : r.db.where("agreements", x -> l(x, "status") == 1)) {
            JsonObject out = r.db.first("movements", m -> l(m, "agreementId") == l(a, "id") && "out".equals(Fleet.state(m)));
            if ("HIR".equals(str(r.q, "statusId")) && out == null) continue;
            JsonObject v = r.db.byId("vehicles", out != null ? l(out, "vehicleId") : l(a, "vehicleId")), m = Fleet.model(r.db, v);
            JsonObject customer = Fleet.contact(r.db, l(a, "customerId"), o(a, "customer"));
            rows.add(obj("plateNo", s(v, "plateNo"), "make", o(m, "make"), "model", m, "modelYear", s(v, "modelYear"), "customer", customer,
                    "mobileNo", s(customer, "mobileNo"), "startDate", s(a, "startDate"), "endDate", s(a, "endDate")));
        }
        return page(rows, r.q);
    }

    private static JsonObject without(JsonObject o, String... keys) {
        return Fleet.without(o, keys);
    }
}
