/*
 * Read-only holder for one vehicle's details. Every getter returns its field as stored; the date
 * strings are not parsed and missing values get no defaults.
 */
package com.talsatix.crs.Models;

import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.VehicleModel;

import java.util.ArrayList;

/**
 * A vehicle as shown on the status screen. status is the display name, statusId the code (e.g.
 * "IDL"); dates are raw strings.
 */
public class VehicleDetails {
    /**
     * id is a primitive long, so a vehicle without an id reads as 0.
     */
    long id;
    VehicleModel model;
    String status;
    String statusId;
    /**
     * subStatus is a bare int whose codes are not defined in this class.
     */
    int subStatus;
    String vehicleType;
    String ownership;
    String purchaseDate;
    String nextRegistrationDate;
    String nextInsuranceDate;
    GeoLocation location;
    ArrayList<DocumentImage> documentImages;

    // getters

    public long getId() {
        return id;
    }

    public VehicleModel getModel() {
        return model;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusId() {
        return statusId;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getOwnership() {
        return ownership;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getNextRegistrationDate() {
        return nextRegistrationDate;
    }

    public String getNextInsuranceDate() {
        return nextInsuranceDate;
    }

    public GeoLocation getLocation() {
        return location;
    }

    /**
     * Returns the list itself rather than a copy, so changes a caller makes to it change this
     * object. It is null if the field was never filled.
     */
    public ArrayList<DocumentImage> getDocumentImages() {
        return documentImages;
    }
}
