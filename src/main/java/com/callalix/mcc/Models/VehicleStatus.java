package com.callalix.mcc.Models;

public class VehicleStatus {
    String id;
    String name;

    public String getName() {
        return name;
    }
}
