/*
 * Groups one billing record: an id, free-text notes, the chosen BillingMethod held both as an
 * object and as a separate id, and cheque, credit card and bank account details, each also held
 * both as an id and as an object. Every such pair is stored in two independent fields, so setting
 * the object never updates its id and setting the id never updates the object. A caller that
 * changes one must keep the other in step. All fields start null, including the Integer ids.
 */
package com.talsatix.crs.Models;

public class BillingDetails {
    BillingMethod billingMethod;

    public BillingMethod getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(BillingMethod billingMethod) {
        this.billingMethod = billingMethod;
    }

    /**
     * Returns the boxed Integer as stored, so it may be null, and unboxing it into an int without
     * a check throws NullPointerException.
     */
    public Integer getBillingMethodId() {
        return billingMethodId;
    }

    public void setBillingMethodId(Integer billingMethodId) {
        this.billingMethodId = billingMethodId;
    }

    Integer billingMethodId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    Integer id;
    String notes;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    Integer chequeId;

    public Integer getChequeId() {
        return chequeId;
    }

    public void setChequeId(Integer chequeId) {
        this.chequeId = chequeId;
    }

    Integer creditCardId;

    public Integer getCreditCardId() {
        return creditCardId;
    }

    public void setCreditCardId(Integer creditCardId) {
        this.creditCardId = creditCardId;
    }

    Integer bankAccountId;

    public Integer getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(Integer bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    Cheque cheque;

    public Cheque getCheque() {
        return cheque;
    }

    public void setCheque(Cheque cheque) {
        this.cheque = cheque;
    }

    CreditCard creditCard;

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    BankAccount bankAccount;

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }
}
