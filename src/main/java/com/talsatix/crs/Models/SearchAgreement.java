package com.talsatix.crs.Models;

/**
 * An agreement found by its number; the id is used to load the full agreement.
 */
public class SearchAgreement {
    Integer id;
    String agreementNo;

    // getters

    public Integer getId() {
        return id;
    }

    public String getAgreementNo() {
        return agreementNo;
    }
}
