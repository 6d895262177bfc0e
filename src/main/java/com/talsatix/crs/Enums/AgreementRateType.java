/*
 * Maps rate periods to fixed integer ids through getValue; FIXED jumps to 6.
 */
package com.talsatix.crs.Enums;

public enum AgreementRateType {
    DAILY(1),
    WEEKLY(2),
    MONTHLY(3),
    FIXED(6);

    private final int id;

    AgreementRateType(int id) {
        this.id = id;
    }

    public int getValue() { return this.id; }
}
