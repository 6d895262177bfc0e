package com.callalix.mcc.Models;

/**
 * A service item line of a movement's voucher.
 */
public class VoucherLine {
    Integer id;
    String description;
}
