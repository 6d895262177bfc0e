/*
 * Maps agreement charge kinds to fixed integer ids, read through getValue; the ids are not
 * consecutive.
 */
package com.talsatix.crs.Enums;

public enum AgreementChargesType {
    Rent(1),
    FUEL_CHARGES(4),
    ALLOWED_MILEAGE(6),
    ACCESS_MILEAGE_CHARGES(5),
    TOLLS(7),
    TollsSurcharge(33),
    FinesSurcharge(34);

    private final int id;

    AgreementChargesType(int id) {
        this.id = id;
    }

    public int getValue() { return this.id; }
}
