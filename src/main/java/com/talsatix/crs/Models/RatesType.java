package com.talsatix.crs.Models;

/**
 * Unit a charge is rated by (see AgreementRateType for the ids).
 */
public class RatesType {
    int id;
    String name;

    // getters

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
