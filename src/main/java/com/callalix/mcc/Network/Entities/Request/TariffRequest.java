package com.callalix.mcc.Network.Entities.Request;

/**
 * Tariff cards valid in a UTC period; a null toDate is omitted.
 */
public class TariffRequest {

    String fromDate;
    String toDate;

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
}
