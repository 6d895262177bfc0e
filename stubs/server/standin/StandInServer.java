// Stand-in for the app's server (not the real backend): an HTTPS server on localhost that answers every
// WebService call (POST api/<method>) from an in-memory store, accepts the storage SDK's "Put Blob" uploads
// under blobs/, and serves the vehicle diagrams under app/images/ and the terms page app/terms.
// Start it with StandInServer.start().
package standin;

import com.callalix.mcc.Utils.Constant;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploaded blobs live only in the in-memory blobs map, so they are gone after reset() or once this
 * server object is dropped, whereas Azure Blob Storage keeps them.
 */
public final class StandInServer {

    private static StandInServer running;

    private final HttpsServer http;
    private final Path data;
    private final byte[] sasKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final Map<String, String[]> failing = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    volatile Store store;

    /** Starts the server on a free port (or returns the one already running) and points Constant.BASE_URL at it. */
    public static StandInServer start() throws Exception {
        return start(0);
    }

    /** As start(), on the given port (0 = any free one). */
    public static synchronized StandInServer start(int port) throws Exception {
        if (running != null && port != 0 && running.port() != port) running.stop();
        if (running == null) running = new StandInServer(port);
        Constant.BASE_URL = running.baseUrl();
        return running;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server at " + s.baseUrl() + " (trust store " + System.getProperty("javax.net.ssl.trustStore") + ")");
        Thread.currentThread().join();
    }

    private StandInServer(int port) throws Exception {
        StandInTls.trust();
        data = StandInTls.projectDir().resolve("stubs/server/data");
        store = new Store(data.resolve("seed.json"));
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port() + "/";
    }

    /** Back to the seed data: users, tokens, vehicles, agreements, movements and uploaded blobs. */
    public synchronized void reset() throws IOException {
        store = new Store(data.resolve("seed.json"));
        blobs.clear();
        failing.clear();
        held.values().forEach(CountDownLatch::countDown);
        held.clear();
    }

    /** The next call of the api method is answered with this HTTP status and raw body (a server error). */
    public void failNext(String method, int status, String body) {
        failing.put(method, new String[]{String.valueOf(status), body});
    }

    /** The next call of the api method waits for its answer until the returned latch is counted down (a late reply). */
    public CountDownLatch hold(String method) {
        CountDownLatch latch = new CountDownLatch(1);
        held.put(method, latch);
        return latch;
    }

    public synchronized void stop() {
        http.stop(0);
        if (running == this) running = null;
    }

    /** An uploaded blob ("<guid>.jpg"), or null. */
    public byte[] blob(String name) {
        return blobs.get(name);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/") && "POST".equals(ex.getRequestMethod())) api(ex, path.substring(5));
            else if (path.startsWith("/blobs/images/") && "PUT".equals(ex.getRequestMethod())) putBlob(ex, path.substring(14));
            else if (path.startsWith("/app/images/")) image(ex, path.substring(12));
            else if (path.startsWith("/app/agreements/")) agreementPage(ex, path.substring(16));
            else if (path.equals("/app/terms")) termsPage(ex);
            else send(ex, 404, failure("Not found", path));
        } catch (Exception e) {
            send(ex, 500, failure("Internal server error!", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method) throws IOException {
        Api.Handler h = Api.ROUTES.get(method);
        if (h == null) {
            send(ex, 404, failure("Unknown method " + method, ""));
            return;
        }
        String text = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        CountDownLatch latch = held.remove(method);
        if (latch != null) try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String[] fail = failing.remove(method);
        if (fail != null) {
            byte[] bytes = fail[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(fail[0]), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        JsonElement body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        Store db = store;
        synchronized (db) {
            JsonObject user = null;
            if (!Api.OPEN.contains(method)) {
                user = Api.user(db, ex.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    JsonObject f = failure("Unauthorized", "Sign in again: the session token is missing or unknown.");
                    f.addProperty("unAuthorizedRequest", true);
                    send(ex, 401, f);
                    return;
                }
            }
            JsonObject reply;
            try {
                Object result = h.handle(new Api.Req(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), user,
                        ex.getRequestHeaders().getFirst("Cookie"), db, this));
                reply = Store.obj("success", true, "result", Store.clean(result instanceof JsonElement ? (JsonElement) result : Store.GSON.toJsonTree(result)),
                        "error", null, "unAuthorizedRequest", false);
            } catch (Api.Fail f) {
                reply = failure(f.getMessage(), f.details);
            }
            send(ex, 200, reply);
        }
    }

    private static JsonObject failure(String message, String details) {
        return Store.obj("success", false, "result", null, "error", Store.obj("message", message, "details", details == null ? "" : details),
                "message", message, "unAuthorizedRequest", false);
    }

    // ---- storage: the SAS handed out by getStorageAccessToken and the Put Blob it allows ----

    JsonObject accessToken() {
        String expiry = LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(Store.ISO) + "Z";
        // The sig is an HMAC-SHA256 over just the container name and expiry, keyed with a random
        // per-run key, not the Azure Storage string-to-sign built from the account key and every
        // signed field, so only this running server's putBlob accepts the token.
        String sas = "sv=2017-04-17&sr=c&sp=cw&se=" + enc(expiry) + "&sig=" + enc(sign(expiry));
        return Store.obj("token", sas, "baseUrl", baseUrl() + "blobs/images");
    }

    private String sign(String expiry) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sasKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(("images\n" + expiry).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void putBlob(HttpExchange ex, String name) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        String se = q.get("se");
        byte[] bytes = read(ex.getRequestBody());
        // Only se, sig and a w in sp are checked; sv and sr are ignored, and because the signature
        // covers the expiry alone, changing sp or sr does not invalidate it as it would with
        // Azure.
        if (se == null || !sign(se).equals(q.get("sig")) || !q.getOrDefault("sp", "").contains("w")
                || LocalDateTime.parse(se.replace("Z", "")).isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
            storageError(ex, 403, "AuthenticationFailed", "Server failed to authenticate the request.");
            return;
        }
        // Azure allows slashes in blob names and staged uploads through comp=block and
        // comp=blocklist, but this stub answers both with 400, so only a single-request Put Blob
        // succeeds; it also does not require the x-ms-blob-type header that Azure's Put Blob
        // demands.
        if (q.containsKey("comp") || name.isEmpty() || name.contains("/")) {
            storageError(ex, 400, "InvalidQueryParameterValue", "Only single Put Blob uploads are supported.");
            return;
        }
        // A Content-MD5 request header is not compared with the body here, while Azure rejects a
        // mismatch with 400.
        blobs.put(name, bytes);
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        ex.getResponseHeaders().add("ETag", "\"0x" + Long.toHexString(System.nanoTime()).toUpperCase() + "\"");
        ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.getResponseHeaders().add("Content-MD5", md5);
        ex.getResponseHeaders().add("x-ms-request-id", UUID.randomUUID().toString());
        ex.getResponseHeaders().add("x-ms-version", "2017-04-17");
        ex.getResponseHeaders().add("x-ms-request-server-encrypted", "true");
        ex.sendResponseHeaders(201, -1);
    }

    private static void storageError(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/xml");
        ex.getResponseHeaders().add("x-ms-error-code", code);
        ex.sendResponseHeaders(status, xml.length);
        ex.getResponseBody().write(xml);
    }

    // ---- static pages ----

    private void image(HttpExchange ex, String name) throws IOException {
        Path file = data.resolve("images").resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
            send(ex, 404, failure("Image not found", name));
            return;
        }
        byte[] png = Files.readAllBytes(file);
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
    }

    /** The agreement summary a SearchOpenAgreement's viewUrl opens. */
    private void agreementPage(HttpExchange ex, String id) throws IOException {
        Store db = store;
        String html;
        synchronized (db) {
            JsonObject a = id.matches("\\d+") ? db.byId("agreements", Long.parseLong(id)) : null;
            if (a == null) {
                send(ex, 404, failure("Agreement not found", id));
                return;
            }
            JsonObject v = db.byId("vehicles", Store.l(a, "vehicleId"));
            html = "<html><body><h3>Agreement " + esc(Store.s(a, "agreementNo")) + "</h3><p>Customer: " + esc(Fleet.contactName(Fleet.contact(db, Store.l(a, "customerId"), Store.o(a, "customer"))))
                    + "<br>Vehicle: " + esc(Store.s(v, "plateNo")) + "<br>From " + esc(Store.s(a, "startDate")) + " to " + esc(Store.s(a, "endDate"))
                    + "<br>Total: " + Store.d(a, "totalCharges") + "</p></body></html>";
        }
        page(ex, html);
    }

    /** The seed's terms and conditions, the page the synced termsConditionUrl points at. */
    private void termsPage(HttpExchange ex) throws IOException {
        String terms;
        Store db = store;
        synchronized (db) {
            terms = Store.s(Store.o(db.db, "settings"), "termsAndConditions");
        }
        page(ex, "<html><body><h3>Terms and conditions</h3><p>" + esc(terms) + "</p></body></html>");
    }

    private static void page(HttpExchange ex, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = Store.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
