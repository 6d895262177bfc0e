package com.talsatix.crs.Enums;

/**
 * Which movement a vehicle search adapter is searching for; it picks the status filter.
 */
public enum SearchVehicleType {
    NONE,
    AGREEMENT_OPEN,
    AGREEMENT_CHECK_IN,
    CUSTODY_OPEN,
    CUSTODY_CLOSE,
    DELIVERY_OPEN,
    DELIVERY_CLOSE,
    NRM_OPEN
}
