/*
 * Carries a tenancy name and a contact number in a plain mutable holder. Both fields stay null
 * until their setters run.
 */
package com.callalix.mcc.Network.Entities.Request;

public class AccountSetupRequest {

    String tenancyName;
    String contactNo;

    public String getTenancyName() {
        return tenancyName;
    }

    public void setTenancyName(String tenancyName) {
        this.tenancyName = tenancyName;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }
}
