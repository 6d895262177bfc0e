/*
 * Gathers start and return date-times as strings, a tariff group id, a tariff card id, an
 * agreement type and two Contact drivers in one mutable holder. Callers fill it through setters,
 * and nothing here checks or links the values.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.Contact;

public class AgreementTarrifRequest {

    /**
     * Both date strings start empty rather than null, so an unset date still comes back from its
     * getter as a String. No format is checked here.
     */
    String startDateTime = "";
    String returnDateTime = "";
    /**
     * This field is primitive, so an unset group id reads as 0. The boxed Long ids below stay null
     * until set.
     */
    int tariffGroupId;
    Contact driver;
    /**
     * Stays null unless setAdditionalDriver is called, and nothing here requires the driver field
     * to be set either.
     */
    Contact additionalDriver;
    Long tariffCardId;
    Long agreementType;

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getReturnDateTime() {
        return returnDateTime;
    }

    public void setReturnDateTime(String returnDateTime) {
        this.returnDateTime = returnDateTime;
    }

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public void setTariffGroupId(int tariffGroupId) {
        this.tariffGroupId = tariffGroupId;
    }

    public Contact getDriver() {
        return driver;
    }

    public void setDriver(Contact driver) {
        this.driver = driver;
    }

    public Contact getAdditionalDriver() {
        return additionalDriver;
    }

    public void setAdditionalDriver(Contact additionalDriver) {
        this.additionalDriver = additionalDriver;
    }

    public Long getTariffCardId() {
        return tariffCardId;
    }

    public void setTariffCardId(Long tariffCardId) {
        this.tariffCardId = tariffCardId;
    }

    public Long getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(Long agreementType) {
        this.agreementType = agreementType;
    }
}
