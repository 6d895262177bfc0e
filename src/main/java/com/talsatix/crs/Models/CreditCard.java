/*
 * Holds credit card details as plain fields: an id, a tenant id, the last digits of the card
 * number, the holder name, a transaction number and an expiry date, each with a simple getter and
 * setter. The expiry date and last digits are kept as strings with no format check, and every
 * field starts null.
 */
package com.talsatix.crs.Models;

public class CreditCard {
    String expiryDate;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    Integer id;

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }

    Integer tenantId;

    public String getCardNoLastDigits() {
        return cardNoLastDigits;
    }

    public void setCardNoLastDigits(String cardNoLastDigits) {
        this.cardNoLastDigits = cardNoLastDigits;
    }

    String cardNoLastDigits;

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    /**
     * Declares two String fields in one statement; both start null.
     */
    String cardHolderName, transactionNo;

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
