/*
 * Holds one side's reading and sign-off: a date-time text, kilometres, fuel fraction, notes,
 * operation type, a mobile flag and two signatures. The float and boolean fields default to 0 and
 * false rather than null, so an unset km reads 0.
 */
package com.callalix.mcc.Models;

/**
 * One side (check-out or check-in) of a movement. fuelLevel is a fraction of a full tank (index/8),
 * and the signatures are Base64 strings.
 */
public class OperationInfo {
    /**
     * Kept as text; no format is checked here.
     */
    String dateTime;
    float km;
    /**
     * Example of the index/8 rule: index 6 is stored as 0.75.
     */
    float fuelLevel;
    String notes;
    /**
     * A String here, while ValidateOperationRequest carries operationType as an int.
     */
    String operationType;
    boolean mobile;
    String customerSignature;
    String staffSignature;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public float getKm() {
        return km;
    }

    public void setKm(float km) {
        this.km = km;
    }

    public float getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(float fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public void setCustomerSignature(String customerSignature) {
        this.customerSignature = customerSignature;
    }

    public void setStaffSignature(String staffSignature) {
        this.staffSignature = staffSignature;
    }
}
