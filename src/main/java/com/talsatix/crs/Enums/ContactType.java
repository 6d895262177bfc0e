/*
 * Kinds of contact, a plain enum whose constants carry no values.
 */
package com.talsatix.crs.Enums;

public enum ContactType {
    DRIVER,
    CUSTOMER,
    ADDITIONAL_DRIVER,
    WORKSHOP_CONTACT,
    VEHICLE_STATUS_CONTACT,
    SALES_PERSON,
}
