/*
 * Holds the status of one vehicle movement: its type id, its number, its start date and contact
 * name, and a nested VehicleDetails object. All fields are mutable, with a getter and setter each
 * and no checks.
 */
package com.talsatix.crs.Models;

public class VehicleStatusDetails {


    /**
     * An integer type id. Its meaning is not defined in this class.
     */
    int movementTypeId;
    String movementNo;
    /**
     * The start date is kept as a String and is never parsed here, so no date format is checked or
     * enforced.
     */
    String startDate;
    String contactName;
    VehicleDetails vehicle;

    // getters and setters


    public int getMovementTypeId() {
        return movementTypeId;
    }

    public void setMovementTypeId(int movementTypeId) {
        this.movementTypeId = movementTypeId;
    }

    public String getMovementNo() {
        return movementNo;
    }

    public void setMovementNo(String movementNo) {
        this.movementNo = movementNo;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public VehicleDetails getVehicle() {
        return vehicle;
    }

    public void setVehicle(VehicleDetails vehicle) {
        this.vehicle = vehicle;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
