package com.callalix.mcc.Models;

import java.util.ArrayList;

/**
 * A delivery movement as the server returns it. Apart from vehicle (model as an object) and
 * nrmMovAgreement, the keys match MovementInfo's, because callers turn it into a MovementInfo
 * through its JSON and send it back to close the delivery.
 */
public class DeliveryVehicleResponse {
    Integer id;
    Integer movementTypeId;
    Integer movementSubType;
    Integer vehicleId;
    VehicleForObjectTypeOfModel vehicle;
    String contactId;
    Contact contact;
    String refNo;
    Integer agreementId;
    Integer nrmMovAgreementId;
    AgreementChangedVehicleModel nrmMovAgreement;
    OperationInfo outDetail;
    OperationInfo inDetail;
    Integer outDetail_LocationId;
    Integer inDetail_LocationId;
    Integer outDetail_DriverId;
    Integer inDetail_DriverId;
    GeoLocation outDetail_GeoLocation;
    GeoLocation inDetail_GeoLocation;
    Integer inDetail_GeoLocationId;
    ArrayList<MarkDetail> outMarks;
    ArrayList<MarkDetail> inMarks;
    ArrayList<AccessoryItem> inCheckList;
    boolean isComplete;

    public String getRefNo() {
        return refNo;
    }

    public Contact getContact() {
        return contact;
    }

    public VehicleForObjectTypeOfModel getVehicle() {
        return vehicle;
    }

    public AgreementChangedVehicleModel getNrmMovAgreement() {
        return nrmMovAgreement;
    }

    public void setInDetail(OperationInfo inDetail) {
        this.inDetail = inDetail;
    }

    public void setInMarks(ArrayList<MarkDetail> inMarks) {
        this.inMarks = inMarks;
    }

    public void setInCheckList(ArrayList<AccessoryItem> inCheckList) {
        this.inCheckList = inCheckList;
    }

    public void setIsComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }
}
