/*
 * Holds one dashboard vehicle row and exposes it through plain getters that return each field as
 * stored.
 */
package com.talsatix.crs.Models;

import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.VehicleModel;

/**
 * One vehicle row of the dashboard list. outDays and idlDays are null when the server sends none.
 */
public class DashboardVehicle {
    String plateNo;
    VehicleModel model;
    String modelYear;
    String contactName;
    GeoLocation location;
    /**
     * outDays and idlDays are Integer rather than int. A caller that unboxes a null into an int
     * gets a NullPointerException, so it has to check for null before doing arithmetic or
     * formatting.
     */
    Integer outDays;
    Integer idlDays;
    String lastMovement;
    String status;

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

    public String getContactName() {
        return contactName;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public Integer getOutDays() {
        return outDays;
    }

    public Integer getIdlDays() {
        return idlDays;
    }

    public String getLastMovement() {
        return lastMovement;
    }

    public String getStatus() {
        return status;
    }
}
