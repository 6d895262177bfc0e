/*
 * Collects a contact's details to be sent to the server. The class has setters only and no
 * getters, so nothing here reads the values back. A caller fills the fields one by one, and any
 * field it never sets keeps its Java default: null, 0 or false.
 */
package com.talsatix.crs.Models;

import java.util.ArrayList;

/**
 * A customer or driver as sent to the server when created. gender is the 1-based position in
 * R.array.gender; dateOfBirth is a raw string.
 */
public class ContactPerson {
    String firstName;
    String middleName;
    String lastName;
    int gender;
    String email;
    String nationality;
    String mobileNo;
    String contactNo;
    String contactNo2;
    String dateOfBirth;
    /**
     * age is stored as given and is never computed from dateOfBirth here, so the two can disagree
     * if a caller sets only one of them.
     */
    int age;
    /**
     * Like age, drivingExperience reads as 0 when never set, which cannot be told apart from a
     * real zero.
     */
    int drivingExperience;
    String taxId;
    boolean taxApplicable;
    String notes;
    Address address;
    /**
     * The setter keeps the caller's list itself rather than a copy, so documents the caller adds
     * to that list later belong to this contact too.
     */
    ArrayList<ContactDocument> identityDocuments;

    // setters

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public void setContactNo2(String contactNo2) {
        this.contactNo2 = contactNo2;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setDrivingExperience(int drivingExperience) {
        this.drivingExperience = drivingExperience;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public void setTaxApplicable(boolean taxApplicable) {
        this.taxApplicable = taxApplicable;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setIdentityDocuments(ArrayList<ContactDocument> identityDocuments) {
        this.identityDocuments = identityDocuments;
    }
}
