/*
 * Result of validateOperation, delivered inside the WebResponse envelope. The fields are filled
 * from the reply, and most of them also have setters, so callers can build or adjust an instance
 * themselves. No getter or setter checks its value, so any field the reply leaves out keeps its
 * Java default: false, 0 or null.
 */
package com.callalix.mcc.Network.Entities.Response;

import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.Vehicle;

/**
 * Whether a vehicle may take the asked movement (and if not, why), with the vehicle, its last
 * movement and the people on it.
 */
public class ValidateOperationResponse {

    /**
     * When the reply omits this flag it stays false, so a missing flag reads as not permitted.
     */
    boolean isPermitted;
    int permittedCheckType;
    int permittedMovementTypeId;
    String reason;
    String refNo;
    /**
     * Boxed Integer, unlike the int fields, so an absent agreement type reads as null rather than
     * 0; it has a getter but no setter.
     */
    Integer agreementType;
    Vehicle vehicle;
    MovementInfo lastMovement;
    /**
     * The contact and the driver are held separately, and either may be null.
     */
    Contact contact;
    Contact driver;

    public boolean isPermitted() {
        return isPermitted;
    }

    public void setIsPermitted(boolean isPermitted) {
        this.isPermitted = isPermitted;
    }

    public int getPermittedCheckType() {
        return permittedCheckType;
    }

    public void setPermittedCheckType(int permittedCheckType) {
        this.permittedCheckType = permittedCheckType;
    }

    public void setPermittedMovementTypeId(int permittedMovementTypeId) {
        this.permittedMovementTypeId = permittedMovementTypeId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public Integer getAgreementType() {
        return agreementType;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public MovementInfo getLastMovement() {
        return lastMovement;
    }

    public void setLastMovement(MovementInfo lastMovement) {
        this.lastMovement = lastMovement;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getDriver() {
        return driver;
    }

    public void setDriver(Contact driver) {
        this.driver = driver;
    }
}
