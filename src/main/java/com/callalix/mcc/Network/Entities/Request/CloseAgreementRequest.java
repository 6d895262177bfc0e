/*
 * Wraps a single Agreement in a mutable holder whose one field stays null until setAgreement is
 * called.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.talsatix.crs.Models.Agreement;

public class CloseAgreementRequest {

    Agreement agreement;

    public Agreement getAgreement() {
        return agreement;
    }

    public void setAgreement(Agreement agreement) {
        this.agreement = agreement;
    }
}
