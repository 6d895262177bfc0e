/*
 * Carries a single category number, fixed when the request is built.
 */
package com.callalix.mcc.Network.Entities.Request;

public class BillingRequest {

    int category;

    public BillingRequest(int category) {
        this.category = category;
    }
}
