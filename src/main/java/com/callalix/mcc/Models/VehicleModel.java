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

    /** Callers print a make by concatenating it, as in model.getMake() + " " + model.getName(). */
    @Override
    public String toString() {
        return name;
    }
}
