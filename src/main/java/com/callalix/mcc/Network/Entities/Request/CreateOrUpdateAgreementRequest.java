/*
 * Bundles an Agreement, an Advance, a Deposit, a tariff card id and a discount auth code id in one
 * mutable holder. All five fields are object types, so any that are not set stay null.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.talsatix.crs.Models.Advance;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.Deposit;

public class CreateOrUpdateAgreementRequest {

    Agreement agreement;
    Advance advance;
    Deposit deposit;
    /**
     * The tariff card id is an Integer here, while AgreementTarrifRequest holds it as a Long.
     * Moving a value between the two needs a conversion.
     */
    Integer tariffCardId;
    Long discountAuthCodeId;

    public Agreement getAgreement() {
        return agreement;
    }

    public void setAgreement(Agreement agreement) {
        this.agreement = agreement;
    }

    public Advance getAdvance() {
        return advance;
    }

    public void setAdvance(Advance advance) {
        this.advance = advance;
    }

    public Deposit getDeposit() {
        return deposit;
    }

    public void setDeposit(Deposit deposit) {
        this.deposit = deposit;
    }

    public Long getDiscountAuthCodeId() {
        return discountAuthCodeId;
    }

    public void setDiscountAuthCodeId(Long discountAuthCodeId) {
        this.discountAuthCodeId = discountAuthCodeId;
    }

    public Integer getTariffCardId() {
        return tariffCardId;
    }

    public void setTariffCardId(Integer tariffCardId) {
        this.tariffCardId = tariffCardId;
    }
}
