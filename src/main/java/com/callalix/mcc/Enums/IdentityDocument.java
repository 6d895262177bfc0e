/*
 * Maps each identity document kind to a fixed integer code returned by getValue.
 */
package com.callalix.mcc.Enums;

public enum IdentityDocument {
    PASSPORT(2),
    NATIONAL_ID(3),
    DRIVING_LICENSE(4);

    private final int id;

    IdentityDocument(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
