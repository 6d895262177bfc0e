/*
 * Write-only holder for a postal address: each field is set through its setter, and no method here
 * reads any of them back.
 */
package com.talsatix.crs.Models;

/**
 * Postal address of a contact, sent inside ContactPerson.
 */
public class Address {
    String addressLine1;
    String city;
    String zipCode;
    String state;
    String country;

    // setters

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
