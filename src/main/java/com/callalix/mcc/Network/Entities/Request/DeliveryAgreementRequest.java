package com.callalix.mcc.Network.Entities.Request;

/**
 * Searches deliveries of one NRM sub-type by plate or agreement number; returnAll asks for all.
 */
public class DeliveryAgreementRequest {

    String agreementNo;
    String plateNo;
    int movementSubType;
    boolean returnAll;

    public void setAgreementNo(String agreementNo) {
        this.agreementNo = agreementNo;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public void setMovementSubType(int movementSubType) {
        this.movementSubType = movementSubType;
    }

    public void setReturnAll(boolean returnAll) {
        this.returnAll = returnAll;
    }
}
