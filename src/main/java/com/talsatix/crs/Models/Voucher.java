package com.talsatix.crs.Models;

/**
 * A sale order an agreement can be linked to.
 */
public class Voucher {
    long id;
    String voucherNo;

    // getters

    public long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
