package com.callalix.mcc.Enums;

/**
 * Movement sub-types of NRM deliveries; getValue is what the server stores in movementSubType.
 */
public enum NrmSubtype {
    NRM_AgreementDelivery(8),
    NRM_ReplacementDelivery(9);

    private final int id;

    NrmSubtype(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
