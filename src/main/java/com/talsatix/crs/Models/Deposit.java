/*
 * Carries deposit details that a caller fills in field by field. Apart from amount, which can also
 * be read back, every field is write-only here.
 */
package com.talsatix.crs.Models;

/**
 * A deposit taken when an agreement is opened. Dates are raw strings; toDate is not derived from
 * fromDate and holdForDays here.
 */
public class Deposit {
    float amount;
    String date;
    String notes;
    BillingDetails billingDetail;
    String fromDate;
    String toDate;
    /**
     * holdForDays stays 0 when it is never set.
     */
    int holdForDays;
    String type;
    /**
     * voucherSubType and voucherSubTypeId have separate setters and nothing keeps them in step, so
     * each one has to be set on its own.
     */
    BillingMethod voucherSubType;
    int voucherSubTypeId;

    // getters and setters

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setBillingDetail(BillingDetails billingDetail) {
        this.billingDetail = billingDetail;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setHoldForDays(int holdForDays) {
        this.holdForDays = holdForDays;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVoucherSubType(BillingMethod voucherSubType) {
        this.voucherSubType = voucherSubType;
    }

    public void setVoucherSubTypeId(int voucherSubTypeId) {
        this.voucherSubTypeId = voucherSubTypeId;
    }
}
