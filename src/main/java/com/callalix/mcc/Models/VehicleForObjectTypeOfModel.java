package com.callalix.mcc.Models;

import com.talsatix.crs.Models.TariffGroup;

import java.util.ArrayList;

/**
 * A Vehicle whose model comes as an object; callers turn it into a Vehicle through its JSON, so
 * the other keys must stay the same as Vehicle's.
 */
public class VehicleForObjectTypeOfModel {
    Integer id;
    String fleetCode;
    String plateNo;
    String make;
    VehicleModel model;
    String modelYear;
    float kMs;
    float fuelLevel;
    String locationId;
    int tariffGroupId;
    TariffGroup tariffGroup;
    ArrayList<MarkDetail> marks;

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    public void setModel(VehicleModel model) {
        this.model = model;
    }

    public VehicleModel getModel() {
        return model;
    }
}
