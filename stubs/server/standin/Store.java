// Stand-in for the app's server (not the real backend): the in-memory store of the stand-in REST server,
// seeded from stubs/server/data/seed.json, with the JSON and date helpers the endpoints share.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

final class Store {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final JsonObject db;
    final LocalDateTime seededAt = LocalDateTime.now(ZoneOffset.UTC);
    private long seq = 1000;

    Store(Path seed) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : db.entrySet())
            if (e.getValue().isJsonArray())
                for (JsonElement x : e.getValue().getAsJsonArray())
                    if (x.isJsonObject()) seq = Math.max(seq, l(x.getAsJsonObject(), "id"));
    }

    JsonArray arr(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    List<JsonObject> all(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(name)) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> where(String name, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(name)) if (p.test(o)) out.add(o);
        return out;
    }

    JsonObject first(String name, Predicate<JsonObject> p) {
        for (JsonObject o : all(name)) if (p.test(o)) return o;
        return null;
    }

    JsonObject byId(String name, long id) {
        return id == 0 ? null : first(name, o -> l(o, "id") == id);
    }

    /** Stores the object, giving it a new id unless it already has one. */
    JsonObject add(String name, JsonObject o) {
        if (l(o, "id") == 0) o.addProperty("id", ++seq);
        arr(name).add(o);
        return o;
    }

    long nextId() {
        return ++seq;
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- JSON access: absent and null read as null / 0 / false ----

    static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    static String s(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject o, String k) {
        String v = s(o, k);
        return v == null ? "" : v.trim();
    }

    static double d(JsonObject o, String k) {
        try {
            return has(o, k) ? o.get(k).getAsDouble() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long l(JsonObject o, String k) {
        return (long) d(o, k);
    }

    static boolean b(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isBoolean() && o.get(k).getAsBoolean();
    }

    static JsonObject o(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    static List<JsonObject> objs(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (has(o, k) && o.get(k).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(k)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /** Builds an object from key/value pairs; null values are written as JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) o.add(k, JsonNull.INSTANCE);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.add(k, new JsonPrimitive((Number) v));
        else if (v instanceof Boolean) o.add(k, new JsonPrimitive((Boolean) v));
        else if (v instanceof List) o.add(k, GSON.toJsonTree(v));
        else o.addProperty(k, v.toString());
    }

    static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    /** Copies the client's keys onto the stored object, leaving the server's own "_" keys alone. */
    static JsonObject merge(JsonObject into, JsonObject from) {
        if (from != null)
            for (Map.Entry<String, JsonElement> e : from.entrySet())
                if (!e.getKey().startsWith("_")) into.add(e.getKey(), e.getValue().deepCopy());
        return into;
    }

    /** A copy without the server's own "_" keys, for replies. */
    static JsonElement clean(JsonElement e) {
        if (e == null) return JsonNull.INSTANCE;
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(clean(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            if (!x.getKey().startsWith("_")) o.add(x.getKey(), clean(x.getValue()));
        return o;
    }

    static boolean contains(String value, String part) {
        return part == null || part.isEmpty() || (value != null && value.toUpperCase().contains(part.trim().toUpperCase()));
    }

    /** {items, totalCount} for one page: skipCount rows skipped, at most maxResultCount (0 = all) returned. */
    static JsonObject page(List<? extends JsonElement> rows, JsonObject req) {
        int skip = (int) Math.max(0, l(req, "skipCount")), max = (int) l(req, "maxResultCount");
        JsonArray items = new JsonArray();
        for (int i = skip; i < rows.size() && (max <= 0 || i < skip + max); i++) items.add(clean(rows.get(i)));
        return obj("items", items, "totalCount", rows.size());
    }

    static JsonObject list(List<? extends JsonElement> rows) {
        return page(rows, null);
    }

    // ---- dates: the app sends UTC "yyyy-MM-dd'T'HH:mm:ss" without a zone ----

    static LocalDateTime time(String s) {
        if (s == null || s.length() < 10) return null;
        try {
            return s.length() >= 19 ? LocalDateTime.parse(s.substring(0, 19).replace(' ', 'T')) : LocalDate.parse(s.substring(0, 10)).atStartOfDay();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    /** Whole days from a to b, a started day counting as one; at least 1. */
    static int days(LocalDateTime a, LocalDateTime b) {
        long minutes = Duration.between(a, b).toMinutes();
        return (int) Math.max(1, (minutes + 1439) / 1440);
    }

    /** Days elapsed since the given time, 0 if unknown. */
    static Integer since(String when) {
        LocalDateTime t = time(when);
        return t == null ? null : (int) Math.max(0, Duration.between(t, LocalDateTime.now(ZoneOffset.UTC)).toDays());
    }
}
