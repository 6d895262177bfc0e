package com.callalix.mcc.Models;

/**
 * Used for both a model and its make, so model.getMake().getName() gives the make's name.
 */
public class VehicleModel {
    Integer id;
    String name;
    VehicleModel make;

    public String getName() {
        return name;
    }

    public VehicleModel getMake() {
        return make;
    }
}
