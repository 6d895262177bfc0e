/*
 * Maps charge categories to integer ids 1 through 8 in declaration order, returned by getValue.
 */
package com.talsatix.crs.Enums;

public enum ChargesCategories {
    RENTAL(1),
    PROTECTION(2),
    EXTRAS(3),
    ACCESSORIES(4),
    FUEL(5),
    MILEAGE(6),
    OTHER(7),
    Hidden(8);

    private final int id;

    ChargesCategories(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }
}
