/*
 * Wraps one MovementInfo as the delivery field of a mutable holder. It stays null until
 * setDelivery runs.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.MovementInfo;

public class SaveDeliveryRequest {

    MovementInfo delivery;

    public MovementInfo getDelivery() {
        return delivery;
    }

    public void setDelivery(MovementInfo delivery) {
        this.delivery = delivery;
    }
}
