/*
 * Builds one of two field sets through its constructors. The eight-argument form fills tenancy,
 * company, first name, email, fleet size, contact, country and password. The four-argument form
 * fills only email, password, country code and isNewMethod. Any field the chosen constructor skips
 * keeps its initial default.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Enums.TenantSignupSources;

public class RegistrationRequest {

    /**
     * Neither constructor assigns lastName and there is no setter, so it stays "-".
     */
    String lastName = "-";
    public String contactNo = "";
    public String password = "";
    public String countryCode = "";
    String tenancyName = "";
    String companyName = "";
    String firstName = "";
    String adminEmailAddress = "";
    int fleetSize;
    /**
     * The first constructor sets appName to "crs" again. Nothing reassigns signupSource, so it
     * always holds the Android enum value.
     */
    String appName = "crs";
    String country = "";
    int signupSource = TenantSignupSources.Android.getValue();
    /**
     * This field is boxed, so it stays null with the first constructor. fleetSize is primitive and
     * stays 0 with the second.
     */
    Boolean isNewMethod;

    public RegistrationRequest(String tenancyName, String companyName, String firstName, String adminEmailAddress, int fleetSize, String contactNo, String country, String password) {
        this.tenancyName = tenancyName;
        this.companyName = companyName;
        this.firstName = firstName;
        this.adminEmailAddress = adminEmailAddress;
        this.fleetSize = fleetSize;
        this.contactNo = contactNo;
        this.appName = "crs";
        this.country = country;
        this.password = password;
    }

    public RegistrationRequest(String adminEmailAddress, String password, String countryCode, Boolean isNewMethod) {
        this.adminEmailAddress = adminEmailAddress;
        this.password = password;
        this.countryCode = countryCode;
        this.isNewMethod = isNewMethod;
    }
}
