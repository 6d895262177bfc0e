package com.callalix.mcc.Models;

/**
 * The signed-in user's profile as the server keeps it; also stored in preferences as JSON. The
 * e-mail is the login and is not changed from the app.
 */
public class UserProfile {
    String name;
    String emailAddress;
    String contactNo;
    String companyName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
