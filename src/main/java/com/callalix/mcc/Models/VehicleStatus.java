/*
 * Pairs a string id with a display name; the constructor fixes both and only getters follow.
 */
package com.callalix.mcc.Models;

public class VehicleStatus {
    String id;
    String name;

    public VehicleStatus(String id, String name) {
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
