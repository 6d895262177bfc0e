/*
 * Gson hands each SymbolMarker to deserialize once this adapter is registered. It reads the JSON
 * object key by key through the has, getInt and getBoolean helpers, picks the marker class from
 * markerType, and then sets the fields that circles and lines share.
 */
package com.callalix.mcc.Utils;

import com.callalix.mcc.extended.CircleMarker;
import com.callalix.mcc.extended.LineMarker;
import com.callalix.mcc.extended.SymbolMarker;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Rebuilds a stored mark as AppUtils.getSymbol does: types 1 and 2 are circles, any other type a
 * line. Absent keys read as 0, false or null, except anchor, isEditable and id, which keep the
 * markers' own defaults.
 */
public class SymbolDeserializer implements JsonDeserializer<SymbolMarker> {

    @Override
    public SymbolMarker deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A JSON null or a value that is not an object gives a null marker instead of an
        // exception.
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject o = json.getAsJsonObject();
        int type = getInt(o, "markerType");
        // Kept as a boxed Float, so an absent scaleFactor reaches both constructors as null rather
        // than 0.
        Float scaleFactor = has(o, "scaleFactor") ? o.get("scaleFactor").getAsFloat() : null;
        SymbolMarker marker;
        // Example: markerType 2 builds a CircleMarker, while 3, 0 or a missing key (read as 0)
        // builds a LineMarker.
        if (type == 1 || type == 2) {
            CircleMarker circle = new CircleMarker(getInt(o, "startX"), getInt(o, "startY"), type, getInt(o, "color"), scaleFactor, getBoolean(o, "isLarge"));
            if (has(o, "anchor")) {
                circle.anchor = o.get("anchor").getAsFloat();
            }
            marker = circle;
        } else {
            LineMarker line = new LineMarker(getInt(o, "startX"), getInt(o, "startY"), getInt(o, "endX"), getInt(o, "endY"), type, getInt(o, "color"), scaleFactor);
            // selectedPoint is read for lines only.
            line.selectedPoint = getInt(o, "selectedPoint");
            marker = line;
        }
        // These fields belong to both marker kinds, so they are set after whichever constructor
        // ran.
        marker.radious = getInt(o, "radious");
        if (has(o, "isEditable")) {
            marker.isEditable = o.get("isEditable").getAsBoolean();
        }
        marker.isSelected = getBoolean(o, "isSelected");
        if (has(o, "id")) {
            marker.id = o.get("id").getAsString();
        }
        return marker;
    }

    private static boolean has(JsonObject o, String key) {
        // A key that holds JSON null counts as absent, so it falls back to the default instead of
        // failing in getAsInt or getAsBoolean.
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static int getInt(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean getBoolean(JsonObject o, String key) {
        return has(o, key) && o.get(key).getAsBoolean();
    }
}
