/*
 * Holds one agreement type number.
 */
package com.callalix.mcc.Network.Entities.Request;

public class AgreementChargesRequest {

    Integer agreementType;

    /**
     * The boxed field is unboxed here, so setAgreementType must run first or this throws
     * NullPointerException.
     */
    public int getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(int agreementType) {
        this.agreementType = agreementType;
    }
}
