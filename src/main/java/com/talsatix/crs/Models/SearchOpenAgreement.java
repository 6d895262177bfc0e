package com.talsatix.crs.Models;

import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.Vehicle;

/**
 * An open agreement row from the search, sent back with agreementId and signature set to attach
 * a signature to it. startDate is a raw string.
 */
public class SearchOpenAgreement {
    Integer id;
    String agreementNo;
    int agreementId;
    String startDate;
    Contact customer;
    Vehicle vehicle;
    String viewUrl;
    AgreementSignature signature;

    // getters and setters

    public Integer getId() {
        return id;
    }

    public String getAgreementNo() {
        return agreementNo;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public String getStartDate() {
        return startDate;
    }

    public Contact getCustomer() {
        return customer;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setSignature(AgreementSignature signature) {
        this.signature = signature;
    }
}
