/*
 * Holds one booked vehicle for the dashboard behind getters only. Each getter returns its field as
 * stored, and nothing here checks or converts the values.
 */
package com.talsatix.crs.Models;

import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.VehicleModel;

/**
 * One booked vehicle row of the dashboard list.
 */
public class DashboardBooked {
    String plateNo;
    VehicleModel model;
    String modelYear;
    String status;
    /**
     * kMs is a primitive float, so a row with no reading reports 0 rather than null. Its getter is
     * spelled getkMs.
     */
    float kMs;
    String notes;
    GeoLocation location;
    TariffGroup tariffGroup;

    // getters

    public String getPlateNo() {
        return plateNo;
    }

    public VehicleModel getModel() {
        return model;
    }

    public String getModelYear() {
        return modelYear;
    }

    public String getStatus() {
        return status;
    }

    public float getkMs() {
        return kMs;
    }

    public String getNotes() {
        return notes;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public TariffGroup getTariffGroup() {
        return tariffGroup;
    }
}
