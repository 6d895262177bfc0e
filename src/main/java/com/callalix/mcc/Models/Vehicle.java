/*
 * Holds a vehicle's identity, readings, location, tariff group, marks and accessories as read from
 * JSON through Gson. The model field goes through the ModelName adapter, which accepts either a
 * plain string or an object and keeps only its name, so a payload in either shape yields a string
 * model. On writing, model is emitted as a plain string.
 */
package com.callalix.mcc.Models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.talsatix.crs.Models.TariffGroup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Same JSON keys as VehicleForObjectTypeOfModel, except that model is a plain string here.
 */
public class Vehicle {
    Integer id;
    String fleetCode;
    String plateNo;
    String make;
    // A VehicleForObjectTypeOfModel's JSON parsed as a Vehicle keeps its model's name.
    @JsonAdapter(ModelName.class)
    String model;
    String modelYear;
    /**
     * Read-only here, like fuelLevel, locationId, the tariff fields and accessories, since they
     * have no setters.
     */
    float kMs;
    float fuelLevel;
    String locationId;
    /**
     * A primitive, so it reads 0 when the key is absent.
     */
    int tariffGroupId;
    TariffGroup tariffGroup;
    /**
     * Unlike accessories, marks has a setter.
     */
    ArrayList<MarkDetail> marks;
    ArrayList<AccessoryItem> accessories;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFleetCode() {
        return fleetCode;
    }

    public void setFleetCode(String fleetCode) {
        this.fleetCode = fleetCode;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelYear() {
        return modelYear;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    public float getkMs() {
        return kMs;
    }

    public float getFuelLevel() {
        return fuelLevel;
    }

    public String getLocationId() {
        return locationId;
    }

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public TariffGroup getTariffGroup() {
        return tariffGroup;
    }

    public ArrayList<MarkDetail> getMarks() {
        return marks;
    }

    public void setMarks(ArrayList<MarkDetail> marks) {
        this.marks = marks;
    }

    public ArrayList<AccessoryItem> getAccessories() {
        return accessories;
    }

    static class ModelName extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            // Any token other than an object goes to nextString; a string comes back as is, and a
            // number comes back as its text, so 2020 gives "2020".
            if (in.peek() != JsonToken.BEGIN_OBJECT)
                return in.nextString();
            // Stays null if the object has no string name key, so {"id":5} gives a null model.
            String name = null;
            in.beginObject();
            while (in.hasNext()) {
                // Only a string-valued name is taken; a name holding null or an object is skipped
                // like any other key, and if name appears twice the last string wins.
                if ("name".equals(in.nextName()) && in.peek() == JsonToken.STRING)
                    name = in.nextString();
                else
                    in.skipValue();
            }
            // endObject must follow the loop so that the reader stands after the object for the
            // fields that follow.
            in.endObject();
            return name;
        }
    }
}
