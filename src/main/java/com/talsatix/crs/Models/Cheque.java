package com.talsatix.crs.Models;

/**
 * Cheque details of a payment. The cheque date is a raw string.
 */
public class Cheque {
    String chequeNo;
    String bankName;
    String chequeDate;
    int status;

    // setters

    public void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setChequeDate(String chequeDate) {
        this.chequeDate = chequeDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
