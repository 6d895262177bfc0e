package com.talsatix.crs.Models;

/**
 * An advance payment taken when an agreement is opened. The date is a raw string.
 */
public class Advance {
    float amount;
    String date;
    String notes;
    BillingDetails billingDetail;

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
}
