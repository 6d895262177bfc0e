package com.talsatix.crs.Models;

/**
 * Refers to an uploaded signature image by its guid.
 */
public class AgreementSignature {
    String guid;

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
