package com.talsatix.crs.Models;

/**
 * One of the tenant's bank accounts, as listed by the server.
 */
public class BankAccount {
    Integer id;
    String accountNo;
    String bankName;

    // getters

    public Integer getId() {
        return id;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getBankName() {
        return bankName;
    }
}
