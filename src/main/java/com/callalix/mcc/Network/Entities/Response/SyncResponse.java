package com.callalix.mcc.Network.Entities.Response;

import com.callalix.mcc.Models.VehicleLocation;
import com.talsatix.crs.Models.AppSettings;

import java.util.ArrayList;

/**
 * What the app keeps after sign-in: the tenant's settings and its branch locations.
 */
public class SyncResponse {

    AppSettings settings;
    ArrayList<VehicleLocation> locations;

    public AppSettings getSettings() {
        return settings;
    }

    public ArrayList<VehicleLocation> getLocations() {
        return locations;
    }
}
