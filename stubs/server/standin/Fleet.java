// Stand-in for the app's server (not the real backend): vehicles and movements. Validates operations, opens and
// closes agreement, NRM, workshop, custody, delivery and replacement movements (changing the vehicle's status,
// km, fuel, location and marks), and answers the vehicle searches and dashboards from the store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.Api.fail;
import static standin.Store.*;

final class Fleet {

    // A movement's server state "_state": reserved (an agreement's vehicle not yet out), out (open), closed.
    static final int AGREEMENT = 1, NRM = 2, WORKSHOP = 3;

    static void routes(Map<String, Api.Handler> r) {
        r.put("validateOperation", Fleet::validateOperation);
        r.put("saveMovement", Fleet::saveMovement);
        r.put("saveReplacementMovement", Fleet::saveReplacementMovement);
        r.put("saveCustodyMovement", x -> ids(save(x.db, o(x.q, "custody"), AGREEMENT, x.q)));
        r.put("closeCustodyMovement", Fleet::closeCustodyMovement);
        r.put("createOrUpdateDelivery", Fleet::createOrUpdateDelivery);
        r.put("closeDeliveryMovement", x -> ids(close(x.db, without(x.q, "vehicle", "nrmMovAgreement"), NRM)));
        r.put("saveNRMMovement", x -> none(open(x.db, o(x.q, "nRM"), NRM)));
        r.put("closeNRMMovement", x -> none(accident(x.db, x.q, close(x.db, o(x.q, "nRM"), NRM))));
        r.put("saveWorkshopMovement", x -> none(open(x.db, o(x.q, "workshop"), WORKSHOP)));
        r.put("closeWorkshopMovement", x -> none(close(x.db, o(x.q, "workshop"), WORKSHOP)));
        r.put("emailCheckCard", Fleet::emailCheckCard);
        r.put("searchVehicle", Fleet::searchVehicle);
        r.put("getVehicleMarkList", x -> list(objs(view(x.db, vehicle(x.db, l(x.q, "id")), false), "marks")));
        r.put("getLastDeliveryMovement", x -> lastDelivery(x.db, l(x.q, "id")));
        r.put("searchDeliveryVehicle", Fleet::searchDeliveryVehicle);
        r.put("searchVehicleForDeliveryClosing", Fleet::searchVehicleForDeliveryClosing);
        r.put("getDelivery", Fleet::getDelivery);
        r.put("getVehicleStatus", Fleet::getVehicleStatus);
        r.put("getVehicleSummary", Fleet::getVehicleSummary);
        r.put("getVehicleList", Fleet::getVehicleList);
        r.put("getBookedVehicleList", Fleet::getBookedVehicleList);
        r.put("saveVehicle", Fleet::saveVehicle);
        r.put("changeVehicleStatus", Fleet::changeVehicleStatus);
    }

    // ---- views ----

    static JsonObject vehicle(Store db, long id) {
        JsonObject v = db.byId("vehicles", id);
        if (v == null) throw fail("Vehicle not found", "No vehicle has id " + id);
        return v;
    }

    static String statusName(String id) {
        switch (id == null ? "" : id) {
            case "IDL": return "Idle";
            case "HIR": return "Hired";
            case "NRM": return "NRM";
            case "WRK": return "Workshop";
            case "BKD": return "Booked";
            default: return id;
        }
    }

    static JsonObject model(Store db, JsonObject v) {
        return copy(db.byId("models", l(v, "modelId")));
    }

    static JsonObject place(Store db, long id) {
        JsonObject p = db.byId("locations", id);
        return p != null ? copy(p) : copy(db.byId("geoLocations", id));
    }

    /** A Vehicle (make and model as names) or, with modelObject, a VehicleForObjectTypeOfModel. */
    static JsonObject view(Store db, JsonObject v, boolean modelObject) {
        if (v == null) return null;
        JsonObject m = model(db, v);
        JsonObject group = copy(db.byId("tariffGroups", l(v, "tariffGroupId")));
        return obj("id", l(v, "id"), "fleetCode", s(v, "fleetCode"), "plateNo", s(v, "plateNo"), "make", s(o(m, "make"), "name"),
                "model", modelObject ? m : s(m, "name"), "modelYear", s(v, "modelYear"), "kMs", d(v, "kMs"), "fuelLevel", d(v, "fuelLevel"),
                "locationId", s(v, "locationId"), "tariffGroupId", l(v, "tariffGroupId"), "tariffGroup", group,
                "marks", marks(v), "accessories", has(v, "accessories") ? v.get("accessories").deepCopy() : new JsonArray());
    }

    /** The vehicle's marks, each with its images list (empty when it has none). */
    static JsonArray marks(JsonObject v) {
        JsonArray marks = has(v, "marks") ? v.getAsJsonArray("marks").deepCopy() : new JsonArray();
        for (JsonElement m : marks)
            if (!has(m.getAsJsonObject(), "images")) m.getAsJsonObject().add("images", new JsonArray());
        return marks;
    }

    /** The sub-statuses ChangeVehicleStatusActivity sets; an idle vehicle's status names all but 1 (available). */
    static final String[] SUB_STATUSES = {"", "Available", "Not Ready", "For Sale", "Total Loss", "Pending Customer Delivery", "Pending Workshop Delivery", "Ready To Go"};

    static JsonObject details(Store db, JsonObject v) {
        long sub = l(v, "subStatus");
        String status = statusName(s(v, "statusId")) + ("IDL".equals(s(v, "statusId")) && sub > 1 && sub < SUB_STATUSES.length ? " - " + SUB_STATUSES[(int) sub] : "");
        return obj("id", l(v, "id"), "model", model(db, v), "status", status, "statusId", s(v, "statusId"),
                "subStatus", l(v, "subStatus"), "vehicleType", s(v, "vehicleType"), "ownership", s(v, "ownership"), "purchaseDate", s(v, "purchaseDate"),
                "nextRegistrationDate", s(v, "nextRegistrationDate"), "nextInsuranceDate", s(v, "nextInsuranceDate"),
                "location", place(db, l(v, "locationId")), "documentImages", has(v, "documentImages") ? v.get("documentImages") : new JsonArray());
    }

    static JsonObject contact(Store db, long id, JsonObject fallback) {
        JsonObject c = db.byId("contacts", id);
        return c != null ? copy(c) : copy(fallback);
    }

    static String contactName(JsonObject c) {
        return c == null ? null : has(c, "name") ? s(c, "name") : s(c, "firstName");
    }

    // ---- movement state ----

    static String state(JsonObject m) {
        return s(m, "_state");
    }

    static JsonObject inState(Store db, long vehicleId, String state) {
        return db.first("movements", m -> l(m, "vehicleId") == vehicleId && state.equals(state(m)));
    }

    static boolean isDelivery(JsonObject m) {
        return l(m, "movementTypeId") == NRM && (l(m, "movementSubType") == 8 || l(m, "movementSubType") == 9);
    }

    static JsonObject agreementOf(Store db, JsonObject m) {
        JsonObject a = db.byId("agreements", l(m, "agreementId"));
        return a != null ? a : db.byId("agreements", l(m, "nrmMovAgreementId"));
    }

    static JsonElement last(List<JsonObject> rows) {
        return rows.isEmpty() ? JsonNull.INSTANCE : rows.get(rows.size() - 1);
    }

    /** The movement a delivery of the vehicle serves: the one it is booked or out on, else its last delivery. */
    static JsonElement lastDelivery(Store db, long vehicleId) {
        JsonObject m = inState(db, vehicleId, "reserved");
        if (m == null) m = inState(db, vehicleId, "out");
        return m != null ? m : last(db.where("movements", x -> l(x, "vehicleId") == vehicleId && isDelivery(x)));
    }

    static JsonObject lastClosed(Store db, long vehicleId) {
        JsonElement e = last(db.where("movements", m -> l(m, "vehicleId") == vehicleId && "closed".equals(state(m))));
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject without(JsonObject o, String... keys) {
        JsonObject c = copy(o);
        for (String k : keys) c.remove(k);
        return c;
    }

    static String describe(Store db, JsonObject m) {
        JsonObject a = agreementOf(db, m);
        String kind = l(m, "movementTypeId") == WORKSHOP ? "workshop" : l(m, "movementTypeId") == NRM ? (isDelivery(m) ? "delivery" : "NRM") : "agreement";
        return kind + " movement " + (a != null ? s(a, "agreementNo") : "#" + l(m, "id"));
    }

    /** Why the vehicle can't start a new movement m, or null if it can. */
    static String refusal(Store db, JsonObject v, JsonObject m, int type) {
        long id = l(v, "id");
        JsonObject out = inState(db, id, "out"), reserved = inState(db, id, "reserved");
        if (out != null) return "Vehicle " + s(v, "plateNo") + " is already out on " + describe(db, out);
        if (reserved != null && l(reserved, "id") != l(m, "id") && !(type == NRM && agreementOf(db, reserved) == agreementOf(db, m)))
            return "Vehicle " + s(v, "plateNo") + " is booked on agreement " + s(agreementOf(db, reserved), "agreementNo");
        if (!"IDL".equals(s(v, "statusId")) && !"BKD".equals(s(v, "statusId")))
            return "Vehicle " + s(v, "plateNo") + " is " + statusName(s(v, "statusId"));
        if (type == AGREEMENT && (l(v, "subStatus") == 3 || l(v, "subStatus") == 4))
            return "Vehicle " + s(v, "plateNo") + " is " + (l(v, "subStatus") == 3 ? "for sale" : "a total loss");
        return null;
    }

    static void updateVehicle(Store db, JsonObject v, JsonObject detail, List<JsonObject> marks, long locationId) {
        if (d(detail, "km") > 0) v.addProperty("kMs", d(detail, "km"));
        if (has(detail, "fuelLevel")) v.addProperty("fuelLevel", d(detail, "fuelLevel"));
        if (locationId > 0) v.addProperty("locationId", locationId);
        // New marks join the vehicle's; a mark sent back with status 2 (repaired) leaves it.
        JsonArray stored = new JsonArray();
        for (JsonObject kept : objs(v, "marks")) {
            boolean repaired = false;
            for (JsonObject mark : marks) repaired |= l(mark, "status") == 2 && l(mark, "id") == l(kept, "id");
            if (!repaired) stored.add(kept);
        }
        for (JsonObject mark : marks) {
            if (l(mark, "status") == 2) continue;
            JsonObject c = copy(mark);
            if (l(c, "id") == 0) c.addProperty("id", db.nextId());
            c.addProperty("vehicleId", l(v, "id"));
            stored.add(c);
        }
        v.add("marks", stored);
    }

    /** Starts movement m (or checks out the agreement's reserved one): the vehicle goes HIR, NRM or WRK. */
    static JsonObject open(Store db, JsonObject m, int type) {
        if (m == null) throw fail("The movement is missing", "");
        JsonObject stored = db.byId("movements", l(m, "id"));
        if (stored != null && !"reserved".equals(state(stored)))
            throw fail("Movement " + l(m, "id") + " is already " + ("out".equals(state(stored)) ? "open" : "closed"), "It is the " + describe(db, stored));
        JsonObject v = vehicle(db, stored != null ? l(stored, "vehicleId") : l(m, "vehicleId"));
        String why = refusal(db, v, m, type);
        if (why != null) throw fail(why, "");
        JsonObject rec = stored != null ? stored : new JsonObject();
        merge(rec, without(m, "vehicle"));
        if (stored == null) {
            rec.remove("id");
            db.add("movements", rec);
        }
        if (!has(rec, "movementTypeId")) rec.addProperty("movementTypeId", type);
        rec.addProperty("vehicleId", l(v, "id"));
        rec.addProperty("isComplete", false);
        rec.addProperty("_state", "out");
        if (o(rec, "outDetail") == null) rec.add("outDetail", new JsonObject());
        if (!has(o(rec, "outDetail"), "dateTime")) o(rec, "outDetail").addProperty("dateTime", now());
        v.addProperty("statusId", type == WORKSHOP ? "WRK" : type == NRM ? "NRM" : "HIR");
        updateVehicle(db, v, o(rec, "outDetail"), objs(rec, "outMarks"), 0);
        return rec;
    }

    /** Ends open movement m (by id, else the vehicle's open one): the vehicle is back (IDL, or BKD if booked). */
    static JsonObject close(Store db, JsonObject m, int type) {
        if (m == null) throw fail("The movement is missing", "");
        JsonObject stored = db.byId("movements", l(m, "id"));
        if (stored == null && has(m, "vehicleId")) stored = inState(db, l(m, "vehicleId"), "out");
        if (stored == null || !"out".equals(state(stored)))
            throw fail("There is no open movement to close", stored == null ? "" : "Movement " + l(stored, "id") + " is " + state(stored));
        if (type > 0 && l(stored, "movementTypeId") != type) throw fail("Movement " + l(stored, "id") + " is of another kind", "It is the " + describe(db, stored));
        JsonObject in = o(m, "inDetail"), out = o(stored, "outDetail");
        if (d(in, "km") > 0 && d(in, "km") < d(out, "km"))
            throw fail("Km in can't be less than km out", "In " + d(in, "km") + ", out " + d(out, "km"));
        merge(stored, without(m, "vehicle", "_state"));
        stored.addProperty("isComplete", true);
        stored.addProperty("_state", "closed");
        if (o(stored, "inDetail") == null) stored.add("inDetail", new JsonObject());
        if (!has(o(stored, "inDetail"), "dateTime")) o(stored, "inDetail").addProperty("dateTime", now());
        JsonObject v = vehicle(db, l(stored, "vehicleId"));
        updateVehicle(db, v, o(stored, "inDetail"), objs(stored, "inMarks"), l(stored, "inDetail_LocationId"));
        String next = str(stored, "inDetail_VehicleStatusId");
        v.addProperty("statusId", inState(db, l(v, "id"), "reserved") != null ? "BKD" : next.isEmpty() ? "IDL" : next);
        return stored;
    }

    static JsonObject save(Store db, JsonObject m, int type, JsonObject request) {
        if (m == null) throw fail("The movement is missing", "");
        int t = has(m, "movementTypeId") ? (int) l(m, "movementTypeId") : type;
        return accident(db, request, b(m, "isComplete") ? close(db, m, t) : open(db, m, t));
    }

    static JsonObject accident(Store db, JsonObject request, JsonObject movement) {
        JsonObject a = o(request, "accident");
        if (a != null) {
            JsonObject rec = copy(a);
            if (l(rec, "movementId") == 0) rec.addProperty("movementId", l(movement, "id"));
            if (l(rec, "vehicleId") == 0) rec.addProperty("vehicleId", l(movement, "vehicleId"));
            rec.remove("id");
            db.add("accidents", rec);
        }
        return movement;
    }

    static JsonObject ids(JsonObject... movements) {
        JsonArray ids = new JsonArray();
        for (JsonObject m : movements) ids.add(l(m, "id"));
        return obj("movementIds", ids);
    }

    static JsonElement none(JsonObject ignored) {
        return JsonNull.INSTANCE;
    }

    // ---- endpoints ----

    private static Object validateOperation(Api.Req r) {
        String fleet = str(r.q, "fleetCode");
        JsonObject v = r.db.first("vehicles", x -> fleet.equalsIgnoreCase(s(x, "fleetCode")));
        if (v == null) throw fail("Vehicle not found", "No vehicle has fleet code " + fleet);
        int check = (int) l(r.q, "checkType"), type = (int) l(r.q, "movementTypeId");
        JsonObject out = inState(r.db, l(v, "id"), "out"), reserved = inState(r.db, l(v, "id"), "reserved"), last = null;
        String why = null;
        if (check == 2) {
            if (out == null) why = "Vehicle " + s(v, "plateNo") + " is not out, so it can't be checked in";
            else if (type > 0 && l(out, "movementTypeId") != type) why = "Vehicle " + s(v, "plateNo") + " is out on " + describe(r.db, out);
            else last = out;
        } else if (check == 1) {
            if (out != null && l(r.q, "operationType") == 4 && l(out, "movementTypeId") == AGREEMENT) last = out;
            else if (reserved != null && type == AGREEMENT && out == null) last = reserved;
            else {
                JsonObject probe = obj("movementTypeId", type, "nrmMovAgreementId", reserved == null ? null : l(reserved, "agreementId"));
                why = l(r.q, "movementCategory") == 2 ? refusal(r.db, v, probe, NRM) : refusal(r.db, v, obj(), type);
                if (why == null) last = reserved != null ? reserved : lastClosed(r.db, l(v, "id"));
            }
        } else why = "Unknown check type " + check;
        JsonObject res = obj("isPermitted", why == null, "permittedCheckType", check, "permittedMovementTypeId", type, "reason", why,
                "vehicle", view(r.db, v, false));
        if (why == null && last != null) {
            JsonObject a = agreementOf(r.db, last);
            res.add("lastMovement", copy(last));
            put(res, "refNo", a != null ? s(a, "agreementNo") : s(last, "refNo"));
            put(res, "contact", a != null ? contact(r.db, l(a, "customerId"), o(a, "customer")) : o(last, "contact"));
            put(res, "driver", a != null ? contact(r.db, l(a, "driverId"), o(a, "driver")) : contact(r.db, l(last, "outDetail_DriverId"), null));
            put(res, "agreementType", a != null && has(a, "agreementType") ? l(a, "agreementType") : null);
        }
        return res;
    }

    private static Object saveMovement(Api.Req r) {
        List<JsonObject> done = new ArrayList<>();
        for (JsonObject m : objs(r.q, "movements")) done.add(save(r.db, m, AGREEMENT, obj()));
        if (done.isEmpty()) throw fail("No movement to save", "");
        accident(r.db, r.q, done.get(0));
        return ids(done.toArray(new JsonObject[0]));
    }

    /** Returns the agreement's vehicle (inMovement), ends a replacement delivery, and sends the new vehicle out. */
    private static Object saveReplacementMovement(Api.Req r) {
        JsonObject a = r.db.byId("agreements", l(r.q, "agreementId")), in = o(r.q, "inMovement"), out = o(r.q, "outMovement");
        if (a == null || l(a, "status") != 1) throw fail("Agreement is not open", "Agreement id " + l(r.q, "agreementId"));
        if (in == null || out == null) throw fail("Both the returned and the new vehicle's movements are needed", "");
        JsonObject delivery = r.db.byId("movements", l(r.q, "deliveryMovementId"));
        if (delivery != null && "out".equals(state(delivery)))
            close(r.db, obj("id", l(delivery, "id"), "inDetail", copy(o(out, "outDetail")), "isComplete", true), NRM);
        JsonObject fresh = vehicle(r.db, l(out, "vehicleId"));
        String why = refusal(r.db, fresh, out, AGREEMENT);
        if (why != null) throw fail(why, "");
        JsonObject returned = accident(r.db, r.q, close(r.db, in, AGREEMENT));
        JsonObject m = without(out, "id");
        put(m, "agreementId", l(a, "id"));
        put(m, "refNo", s(a, "agreementNo"));
        put(m, "movementTypeId", AGREEMENT);
        put(m, "replacedMovementId", l(returned, "id"));
        if (delivery != null) put(m, "deliveryMovementId", l(delivery, "id"));
        JsonObject opened = open(r.db, m, AGREEMENT);
        if (b(r.q, "isPermanentVehicle")) a.addProperty("vehicleId", l(fresh, "id"));
        return ids(returned, opened);
    }

    /** Ends the vehicle's previous movement (custodyList) and starts or ends the custody movement. */
    private static Object closeCustodyMovement(Api.Req r) {
        JsonObject list = o(r.q, "custodyList"), custody = o(r.q, "custody");
        if (custody == null) throw fail("The custody movement is missing", "");
        long prevId = list == null ? 0 : Math.max(l(list, "inMovementId"), l(o(list, "inMovement"), "id"));
        JsonObject prev = r.db.byId("movements", prevId);
        List<JsonObject> done = new ArrayList<>();
        if (prev != null && "out".equals(state(prev))) {
            // The custody's out readings are the returned vehicle's only when the custody keeps that vehicle.
            JsonObject readings = o(custody, "outDetail");
            JsonObject detail = !has(readings, "dateTime") ? obj("dateTime", now())
                    : l(custody, "vehicleId") == l(prev, "vehicleId") ? copy(readings) : obj("dateTime", s(readings, "dateTime"));
            JsonObject in = obj("id", prevId, "isComplete", true, "inDetail", detail);
            done.add(close(r.db, in, 0));
        }
        done.add(save(r.db, custody, AGREEMENT, r.q));
        return ids(done.toArray(new JsonObject[0]));
    }

    private static Object createOrUpdateDelivery(Api.Req r) {
        JsonObject d = o(r.q, "delivery");
        if (d == null) throw fail("The delivery is missing", "");
        JsonObject a = agreementOf(r.db, d);
        if (a == null || l(a, "status") != 1) throw fail("The agreement to deliver is not open", s(d, "refNo"));
        put(d, "movementTypeId", NRM);
        if (!has(d, "movementSubType")) put(d, "movementSubType", 8);
        put(d, "nrmMovAgreementId", l(a, "id"));
        put(d, "refNo", s(a, "agreementNo"));
        JsonObject stored = r.db.byId("movements", l(d, "id"));
        if (stored == null && r.db.first("movements", m -> isDelivery(m) && "out".equals(state(m)) && agreementOf(r.db, m) == a
                && l(m, "movementSubType") == l(d, "movementSubType")) != null)
            throw fail("Agreement " + s(a, "agreementNo") + " already has an open delivery", "");
        if (stored != null && "out".equals(state(stored)) && isDelivery(stored)) return ids(merge(stored, without(d, "vehicle", "vehicleId", "_state")));
        return ids(save(r.db, d, NRM, r.q));
    }

    private static Object emailCheckCard(Api.Req r) {
        JsonObject m = r.db.byId("movements", l(r.q, "id"));
        if (m == null) throw fail("Movement not found", "No movement has id " + l(r.q, "id"));
        JsonObject a = agreementOf(r.db, m);
        JsonObject to = a != null ? contact(r.db, l(a, "customerId"), o(a, "customer")) : o(m, "contact");
        if (str(to, "email").isEmpty()) throw fail("The customer has no email address", "");
        r.db.arr("outbox").add(obj("to", s(to, "email"), "subject", "Check card of " + describe(r.db, m), "movementId", l(m, "id"), "at", now()));
        return null;
    }

    private static Object searchVehicle(Api.Req r) {
        String plate = str(r.q, "plateNo"), status = str(r.q, "statusId");
        List<Long> subs = new ArrayList<>();
        for (JsonElement e : has(r.q, "subStatuses") ? r.q.getAsJsonArray("subStatuses") : new JsonArray()) subs.add(e.getAsLong());
        List<JsonObject> rows = r.db.where("vehicles", v -> contains(s(v, "plateNo"), plate) && contains(s(v, "fleetCode"), s(r.q, "fleetCode"))
                && (status.isEmpty() || status.equals(s(v, "statusId"))) && (subs.isEmpty() || subs.contains(l(v, "subStatus"))));
        rows.sort(Comparator.comparing((JsonObject v) -> !str(v, "plateNo").equalsIgnoreCase(plate)).thenComparing(v -> str(v, "plateNo")));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject v : rows) items.add(view(r.db, v, false));
        return list(items);
    }

    /** Open agreements with a pickup location, waiting for a delivery (8: the booked vehicle; 9: a replacement while the vehicle is out). */
    private static Object searchDeliveryVehicle(Api.Req r) {
        long sub = l(r.q, "movementSubType");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : r.db.where("agreements", x -> l(x, "status") == 1 && has(x, "pickupLocation"))) {
            JsonObject mv = r.db.first("movements", m -> l(m, "agreementId") == l(a, "id") && (sub == 9 ? "out" : "reserved").equals(state(m)));
            JsonObject v = mv == null ? null : r.db.byId("vehicles", l(mv, "vehicleId"));
            boolean busy = r.db.first("movements", m -> isDelivery(m) && "out".equals(state(m)) && agreementOf(r.db, m) == a && l(m, "movementSubType") == sub) != null;
            if (v != null && !busy && contains(s(v, "plateNo"), s(r.q, "plateNo")) && contains(s(a, "agreementNo"), s(r.q, "agreementNo")))
                items.add(Rentals.view(r.db, a, false));
        }
        return list(items);
    }

    private static Object searchVehicleForDeliveryClosing(Api.Req r) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject m : r.db.where("movements", x -> isDelivery(x) && "out".equals(state(x)))) {
            JsonObject v = r.db.byId("vehicles", l(m, "vehicleId"));
            if ((l(r.q, "movementSubType") <= 0 || l(m, "movementSubType") == l(r.q, "movementSubType"))
                    && contains(s(v, "plateNo"), s(r.q, "plateNo")) && contains(s(m, "refNo"), s(r.q, "agreementNo")))
                items.add(obj("deliveryId", l(m, "id"), "vehicle", view(r.db, v, true)));
        }
        return list(items);
    }

    private static Object getDelivery(Api.Req r) {
        JsonObject m = r.db.byId("movements", l(r.q, "id"));
        if (m == null || !isDelivery(m)) throw fail("Delivery not found", "No delivery has id " + l(r.q, "id"));
        JsonObject res = copy(m), a = agreementOf(r.db, m);
        res.add("vehicle", view(r.db, r.db.byId("vehicles", l(m, "vehicleId")), true));
        if (a != null) {
            res.add("nrmMovAgreement", Rentals.view(r.db, a, true));
            if (!has(res, "contact")) put(res, "contact", contact(r.db, l(a, "customerId"), o(a, "customer")));
        }
        return res;
    }

    private static Object getVehicleStatus(Api.Req r) {
        JsonObject v = l(r.q, "vehicleId") > 0 ? r.db.byId("vehicles", l(r.q, "vehicleId"))
                : r.db.first("vehicles", x -> str(x, "fleetCode").equals(String.valueOf(l(r.q, "fleetCode"))));
        if (v == null) throw fail("Vehicle not found", "");
        JsonObject out = inState(r.db, l(v, "id"), "out");
        JsonObject a = out == null ? null : agreementOf(r.db, out);
        JsonObject who = a != null ? contact(r.db, l(a, "customerId"), o(a, "customer")) : o(out, "contact");
        return obj("movementTypeId", out == null ? 0 : l(out, "movementTypeId"), "movementNo", out == null ? null : a != null ? s(a, "agreementNo") : "MV" + l(out, "id"),
                "startDate", s(o(out, "outDetail"), "dateTime"), "contactName", contactName(who), "vehicle", details(r.db, v));
    }

    private static boolean idle(JsonObject v, long sub) {
        return "IDL".equals(s(v, "statusId")) && (sub > 0 ? l(v, "subStatus") == sub : l(v, "subStatus") != 3 && l(v, "subStatus") != 4);
    }

    private static Object getVehicleSummary(Api.Req r) {
        List<JsonObject> all = r.db.all("vehicles");
        int hired = 0, nrm = 0, wrk = 0, idle = 0, sale = 0, loss = 0, booked = 0;
        for (JsonObject v : all) {
            String st = str(v, "statusId");
            hired += st.equals("HIR") ? 1 : 0;
            nrm += st.equals("NRM") ? 1 : 0;
            wrk += st.equals("WRK") ? 1 : 0;
            booked += st.equals("BKD") ? 1 : 0;
            idle += idle(v, 0) ? 1 : 0;
            sale += idle(v, 3) ? 1 : 0;
            loss += idle(v, 4) ? 1 : 0;
        }
        return obj("total", all.size(), "hired", hired, "onNrm", nrm, "workShop", wrk, "idle", idle, "forSale", sale, "totalLoss", loss, "booked", booked);
    }

    private static Object getVehicleList(Api.Req r) {
        String status = str(r.q, "statusId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : r.db.where("vehicles", x -> status.isEmpty() || (status.equals("IDL") ? idle(x, l(r.q, "subStatus")) : status.equals(s(x, "statusId"))))) {
            JsonObject out = inState(r.db, l(v, "id"), "out"), closed = lastClosed(r.db, l(v, "id"));
            JsonObject a = out == null ? null : agreementOf(r.db, out);
            String lastDate = closed == null ? s(v, "purchaseDate") : s(o(closed, "inDetail"), "dateTime");
            rows.add(obj("plateNo", s(v, "plateNo"), "model", model(r.db, v), "modelYear", s(v, "modelYear"),
                    "contactName", contactName(a != null ? contact(r.db, l(a, "customerId"), o(a, "customer")) : o(out, "contact")),
                    "location", place(r.db, l(v, "locationId")), "outDays", out == null ? null : since(s(o(out, "outDetail"), "dateTime")),
                    "idlDays", out == null ? since(lastDate) : null, "lastMovement", lastDate, "status", statusName(s(v, "statusId"))));
        }
        return page(rows, r.q);
    }

    private static Object getBookedVehicleList(Api.Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : r.db.where("vehicles", x -> "BKD".equals(s(x, "statusId")))) {
            JsonObject reserved = inState(r.db, l(v, "id"), "reserved"), a = reserved == null ? null : agreementOf(r.db, reserved);
            rows.add(obj("plateNo", s(v, "plateNo"), "model", model(r.db, v), "modelYear", s(v, "modelYear"), "status", statusName(s(v, "statusId")),
                    "kMs", d(v, "kMs"), "notes", a == null ? null : s(a, "agreementNo") + " " + str(a, "notes"), "location", place(r.db, l(v, "locationId")),
                    "tariffGroup", copy(r.db.byId("tariffGroups", l(v, "tariffGroupId")))));
        }
        return page(rows, r.q);
    }

    private static Object saveVehicle(Api.Req r) {
        String plate = str(r.q, "plateNo").toUpperCase();
        JsonObject wanted = o(r.q, "model");
        JsonObject m = r.db.first("models", x -> l(x, "id") == l(wanted, "id") || str(x, "name").equalsIgnoreCase(str(wanted, "name")));
        if (plate.isEmpty()) throw fail("Plate number is required", "");
        if (m == null) throw fail("Unknown model", str(wanted, "name"));
        if (r.db.first("vehicles", x -> plate.equalsIgnoreCase(s(x, "plateNo")) && l(x, "id") != l(r.q, "id")) != null)
            throw fail("Plate number " + plate + " is already registered", "");
        JsonObject v = r.db.byId("vehicles", l(r.q, "id"));
        if (v == null) {
            long fleet = 1000;
            for (JsonObject x : r.db.all("vehicles")) fleet = Math.max(fleet, l(x, "fleetCode"));
            v = r.db.add("vehicles", obj("fleetCode", String.valueOf(fleet + 1), "statusId", "IDL", "subStatus", 1, "marks", new JsonArray(),
                    "locationId", l(r.user, "locationId"), "tariffGroupId", has(r.q, "tariffGroupId") && l(r.q, "tariffGroupId") > 0 ? l(r.q, "tariffGroupId") : 1));
        }
        merge(v, obj("plateNo", plate, "modelId", l(m, "id"), "modelYear", s(r.q, "modelYear"), "kMs", d(r.q, "kMs"), "fuelLevel", d(r.q, "fuelLevel")));
        return obj("fleetCode", l(v, "fleetCode"));
    }

    private static Object changeVehicleStatus(Api.Req r) {
        JsonObject v = vehicle(r.db, l(r.q, "vehicleId"));
        if (!"IDL".equals(s(v, "statusId"))) throw fail("Only an idle vehicle's status can be changed", "Vehicle is " + statusName(s(v, "statusId")));
        if (has(r.q, "notReadyReasonId") && r.db.byId("notReadyReasons", l(r.q, "notReadyReasonId")) == null)
            throw fail("Unknown not-ready reason", "");
        v.addProperty("subStatus", l(r.q, "subStatus"));
        JsonObject change = copy(r.q);
        change.addProperty("at", now());
        r.db.arr("statusChanges").add(change);
        return null;
    }
}
