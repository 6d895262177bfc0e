/*
 * Carries one Long id, set either through the one-argument constructor or through the no-argument
 * constructor followed by setId.
 */
package com.callalix.mcc.Network.Entities.Request;

public class DeliveryFromIdRequest {

    Long id;

    public DeliveryFromIdRequest(Long id) {
        this.id = id;
    }

    public DeliveryFromIdRequest() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
