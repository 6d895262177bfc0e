package com.callalix.mcc.Models;

import java.util.ArrayList;

/**
 * A customer, driver or staff contact. name is the display name the server sends; a contact built
 * on the device carries firstName instead.
 */
public class Contact {
    Integer id;
    String name;
    String firstName;
    String email;
    String nationalId;
    Integer contactCategory;
    Integer tariffCardId;
    ArrayList<CustomerDocument> identityDocuments;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNationalId(String nationalId) {
        this.nationalId = nationalId;
    }

    public Integer getContactCategory() {
        return contactCategory;
    }

    public Integer getTariffCardId() {
        return tariffCardId;
    }

    public void setIdentityDocuments(ArrayList<CustomerDocument> identityDocuments) {
        this.identityDocuments = identityDocuments;
    }
}
