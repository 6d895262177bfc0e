package com.callalix.mcc.Models;

/**
 * A service item line of a movement's voucher; isDone is ticked on the service items screen.
 */
public class VoucherLine {
    Integer id;
    String description;
    boolean isDone;

    public String getDescription() {
        return description;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }
}
