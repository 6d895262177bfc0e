/*
 * Collects the options for an agreement lookup: an optional id, an optional agreement number and
 * six include flags. id is boxed and stays null until setId is called, while the flags are
 * primitives that default to false, so each related record is left out unless its setter is called
 * with true.
 */
package com.callalix.mcc.Network.Entities.Request;

/**
 * Fetches an agreement by id, or searches by agreementNo; the include flags pick the related
 * records to return.
 */
public class AgreementRequest {

    /**
     * setId takes an int, so once set this cannot return to null here.
     */
    Integer id;
    String agreementNo;
    boolean includeVehicle;
    boolean includeMovements;
    boolean includeCustomer;
    boolean includeDriver;
    boolean includeAdditionalDriver;
    boolean includeCharges;

    public void setId(int id) {
        this.id = id;
    }

    public void setAgreementNo(String agreementNo) {
        this.agreementNo = agreementNo;
    }

    public void setIncludeVehicle(boolean includeVehicle) {
        this.includeVehicle = includeVehicle;
    }

    public void setIncludeMovements(boolean includeMovements) {
        this.includeMovements = includeMovements;
    }

    public void setIncludeCustomer(boolean includeCustomer) {
        this.includeCustomer = includeCustomer;
    }

    public void setIncludeDriver(boolean includeDriver) {
        this.includeDriver = includeDriver;
    }

    public void setIncludeAdditionalDriver(boolean includeAdditionalDriver) {
        this.includeAdditionalDriver = includeAdditionalDriver;
    }

    public void setIncludeCharges(boolean includeCharges) {
        this.includeCharges = includeCharges;
    }
}
