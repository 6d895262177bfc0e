/*
 * Carries a whole vehicle movement as a mutable set of fields, with no logic except null handling
 * in four getters. Each side is split between a nested OperationInfo and flat fields for location,
 * driver and marks, plus a checklist per side. Several records appear both as an id and as an
 * object, such as vehicleId and vehicle or contactId and contact; each setter stores only its own
 * field, so nothing here keeps a pair in step. Lists and nested objects are kept by reference, so
 * later changes a caller makes to them show here.
 */
package com.callalix.mcc.Models;

import java.util.ArrayList;

/**
 * A vehicle movement: outDetail is the check-out side and inDetail the check-in side. A check-out
 * sends id 0 with outDetail only; a check-in sends the existing id with inDetail and isComplete.
 */
public class MovementInfo {
    /**
     * Null until set. setId, setMovementTypeId and setMovementSubType take an int, so once set
     * these cannot be cleared to null through this class, and a caller that unboxes getId before
     * any set gets a NullPointerException.
     */
    Integer id;
    Integer movementTypeId;
    Integer movementSubType;
    Integer vehicleId;
    Vehicle vehicle;
    String contactId;
    /**
     * The customer and the local driver are both Contact objects, held in separate fields.
     */
    Contact contact;
    Contact localDriver;
    String refNo;
    Integer agreementId;
    Integer agreementType;
    Integer nrmMovAgreementId;
    OperationInfo outDetail;
    OperationInfo inDetail;
    /**
     * Flat per-side location and driver ids beside outDetail and inDetail; they are boxed, so they
     * stay null until set.
     */
    Integer outDetail_LocationId;
    Integer inDetail_LocationId;
    Integer outDetail_DriverId;
    Integer inDetail_DriverId;
    /**
     * Only the check-in side also has a separate geo-location id field.
     */
    GeoLocation outDetail_GeoLocation;
    GeoLocation inDetail_GeoLocation;
    Integer inDetail_GeoLocationId;
    /**
     * A String, unlike the Integer ids around it.
     */
    String inDetail_VehicleStatusId;
    ArrayList<MarkDetail> outMarks;
    ArrayList<MarkDetail> inMarks;
    ArrayList<AccessoryItem> inCheckList;
    ArrayList<AccessoryItem> outCheckList;
    /**
     * No getter: this class only lets documents be set.
     */
    ArrayList<DocumentImage> documents;
    ArrayList<VoucherLine> voucherLines;
    /**
     * Primitives, so isComplete and accident read false until set and are never null, unlike the
     * Boolean fields below.
     */
    boolean isComplete;
    boolean accident;
    /**
     * Boxed so that setting null drops them from the JSON; the getters read null as false.
     */
    Boolean isPermanentVehicle;
    Boolean isServiceReplacement;
    /**
     * Boxed, so it stays null when no reason is set.
     */
    Integer replacementReasonId;
    boolean isCRS;
    String valueField1;
    String valueField2;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMovementTypeId(int movementTypeId) {
        this.movementTypeId = movementTypeId;
    }

    public Integer getMovementSubType() {
        return movementSubType;
    }

    public void setMovementSubType(int movementSubType) {
        this.movementSubType = movementSubType;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getLocalDriver() {
        return localDriver;
    }

    public void setLocalDriver(Contact localDriver) {
        this.localDriver = localDriver;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public Integer getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(Integer agreementId) {
        this.agreementId = agreementId;
    }

    public Integer getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(Integer agreementType) {
        this.agreementType = agreementType;
    }

    public void setNrmMovAgreementId(Integer nrmMovAgreementId) {
        this.nrmMovAgreementId = nrmMovAgreementId;
    }

    public OperationInfo getOutDetail() {
        return outDetail;
    }

    public void setOutDetail(OperationInfo outDetail) {
        this.outDetail = outDetail;
    }

    public OperationInfo getInDetail() {
        return inDetail;
    }

    public void setInDetail(OperationInfo inDetail) {
        this.inDetail = inDetail;
    }

    /**
     * Location ids read 0 when not set, as callers test them with "> 0".
     */
    public int getOutDetail_LocationId() {
        // Example: a stored 7 returns 7, while a movement built without setOutDetail_LocationId
        // returns 0.
        return outDetail_LocationId == null ? 0 : outDetail_LocationId;
    }

    /**
     * Takes an int, so the field is never null after this call, and a 0 stored here reads the same
     * as unset.
     */
    public void setOutDetail_LocationId(int outDetail_LocationId) {
        this.outDetail_LocationId = outDetail_LocationId;
    }

    /**
     * Same rule as the out side: unset reads 0 and a stored 15 reads 15. setInDetail_LocationId(0)
     * stores 0, which this getter cannot tell apart from unset.
     */
    public int getInDetail_LocationId() {
        return inDetail_LocationId == null ? 0 : inDetail_LocationId;
    }

    public void setInDetail_LocationId(int inDetail_LocationId) {
        this.inDetail_LocationId = inDetail_LocationId;
    }

    /**
     * Returns the boxed value as is, so null means no check-out driver; unlike the location
     * getters, it does not map null to 0.
     */
    public Integer getOutDetail_DriverId() {
        return outDetail_DriverId;
    }

    public void setOutDetail_DriverId(Integer outDetail_DriverId) {
        this.outDetail_DriverId = outDetail_DriverId;
    }

    public void setInDetail_DriverId(Integer inDetail_DriverId) {
        this.inDetail_DriverId = inDetail_DriverId;
    }

    public GeoLocation getOutDetail_GeoLocation() {
        return outDetail_GeoLocation;
    }

    public void setOutDetail_GeoLocation(GeoLocation outDetail_GeoLocation) {
        this.outDetail_GeoLocation = outDetail_GeoLocation;
    }

    /**
     * Sets the object only; inDetail_GeoLocationId is set separately through
     * setInDetail_GeoLocationId.
     */
    public void setInDetail_GeoLocation(GeoLocation inDetail_GeoLocation) {
        this.inDetail_GeoLocation = inDetail_GeoLocation;
    }

    public void setInDetail_GeoLocationId(Integer inDetail_GeoLocationId) {
        this.inDetail_GeoLocationId = inDetail_GeoLocationId;
    }

    public void setInDetail_VehicleStatusId(String inDetail_VehicleStatusId) {
        this.inDetail_VehicleStatusId = inDetail_VehicleStatusId;
    }

    public ArrayList<MarkDetail> getOutMarks() {
        return outMarks;
    }

    /**
     * Stores the caller's list itself, so adding to that list later changes outMarks here too.
     */
    public void setOutMarks(ArrayList<MarkDetail> outMarks) {
        this.outMarks = outMarks;
    }

    public ArrayList<MarkDetail> getInMarks() {
        return inMarks;
    }

    public void setInMarks(ArrayList<MarkDetail> inMarks) {
        this.inMarks = inMarks;
    }

    public ArrayList<AccessoryItem> getInCheckList() {
        return inCheckList;
    }

    public void setInCheckList(ArrayList<AccessoryItem> inCheckList) {
        this.inCheckList = inCheckList;
    }

    public ArrayList<AccessoryItem> getOutCheckList() {
        return outCheckList;
    }

    public void setOutCheckList(ArrayList<AccessoryItem> outCheckList) {
        this.outCheckList = outCheckList;
    }

    public void setDocuments(ArrayList<DocumentImage> documents) {
        this.documents = documents;
    }

    public ArrayList<VoucherLine> getVoucherLines() {
        return voucherLines;
    }

    public void setVoucherLines(ArrayList<VoucherLine> voucherLines) {
        this.voucherLines = voucherLines;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setIsComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public boolean getAccident() {
        return accident;
    }

    public void setAccident(boolean accident) {
        this.accident = accident;
    }

    /**
     * Example: null gives false, FALSE gives false and TRUE gives true; the && stops before a null
     * is unboxed.
     */
    public boolean getPermanentVehicle() {
        return isPermanentVehicle != null && isPermanentVehicle;
    }

    public void setPermanentVehicle(Boolean permanentVehicle) {
        isPermanentVehicle = permanentVehicle;
    }

    /**
     * Same null-as-false rule as getPermanentVehicle.
     */
    public boolean getServiceReplacement() {
        return isServiceReplacement != null && isServiceReplacement;
    }

    public void setServiceReplacement(Boolean serviceReplacement) {
        isServiceReplacement = serviceReplacement;
    }

    public void setReplacementReasonId(Integer replacementReasonId) {
        this.replacementReasonId = replacementReasonId;
    }

    /**
     * A primitive flag, false until setCRS is called.
     */
    public boolean isCRS() {
        return isCRS;
    }

    public void setCRS(boolean CRS) {
        isCRS = CRS;
    }

    public String getValueField1() {
        return valueField1;
    }

    public void setValueField1(String valueField1) {
        this.valueField1 = valueField1;
    }

    public String getValueField2() {
        return valueField2;
    }

    public void setValueField2(String valueField2) {
        this.valueField2 = valueField2;
    }
}
