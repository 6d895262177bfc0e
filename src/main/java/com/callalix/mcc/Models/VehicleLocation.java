package com.callalix.mcc.Models;

/**
 * The id is kept as a string; callers parse it with Integer.parseInt.
 */
public class VehicleLocation {
    String id;
    String name;

    public VehicleLocation(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
