package com.callalix.mcc.Network.Entities.Request;

/**
 * Body of WebService.searchContacts. contactType is a ContactType name (DRIVER and SALES_PERSON are
 * staff, CUSTOMER a customer, ADDITIONAL_DRIVER either); null fields are left out of the JSON.
 */
public class ContactSearchRequest {

    String name;
    String email;
    String contactType;
    Integer contactTypeId;
    Integer companyId;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public void setContactTypeId(Integer contactTypeId) {
        this.contactTypeId = contactTypeId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }
}
