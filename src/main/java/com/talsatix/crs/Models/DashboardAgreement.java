/*
 * Read-only view of one dashboard agreement row. The fields are package-private and there are
 * getters only, so nothing outside this package can fill them through the public API. Each getter
 * returns its field unchanged.
 */
package com.talsatix.crs.Models;

import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.VehicleModel;

/**
 * One open agreement row of the dashboard list. Dates are raw strings.
 */
public class DashboardAgreement {
    String plateNo;
    /**
     * make and model share the VehicleModel type, so which getter a caller reads decides whether
     * it shows the make or the model.
     */
    VehicleModel make;
    VehicleModel model;
    String modelYear;
    Contact customer;
    String mobileNo;
    String startDate;
    String endDate;

    // getters

    public String getPlateNo() {
        return plateNo;
    }

    public VehicleModel getMake() {
        return make;
    }

    public VehicleModel getModel() {
        return model;
    }

    public String getModelYear() {
        return modelYear;
    }

    public Contact getCustomer() {
        return customer;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
