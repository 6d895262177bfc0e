/*
 * Groups up to three identity documents for one contact, as ContactDocument references that stay
 * null until their setters are called. The accessors only read and replace these references, so a
 * caller must handle any of the three being absent.
 */
package com.talsatix.crs.Models;

public class IdentitiesDocuments {
    ContactDocument passport;
    ContactDocument nationId;
    ContactDocument drivingLicense;

    // getters and setters
    public ContactDocument getPassport() {
        return passport;
    }

    public void setPassport(ContactDocument passport) {
        this.passport = passport;
    }

    public ContactDocument getNationId() {
        return nationId;
    }

    public void setNationId(ContactDocument nationId) {
        this.nationId = nationId;
    }

    public ContactDocument getDrivingLicense() {
        return drivingLicense;
    }

    public void setDrivingLicense(ContactDocument drivingLicense) {
        this.drivingLicense = drivingLicense;
    }
}
