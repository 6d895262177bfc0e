/*
 * Pairs two ContactPerson values, one held as staff and one as person, in a mutable holder. Each
 * stays null until its setter runs.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.talsatix.crs.Models.ContactPerson;

public class AddContactRequest {

    ContactPerson staff;
    ContactPerson person;

    public ContactPerson getStaff() {
        return staff;
    }

    public void setStaff(ContactPerson staff) {
        this.staff = staff;
    }

    public ContactPerson getPerson() {
        return person;
    }

    public void setPerson(ContactPerson person) {
        this.person = person;
    }
}
