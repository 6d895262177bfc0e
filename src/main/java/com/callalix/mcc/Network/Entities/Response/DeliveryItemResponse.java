/*
 * One item in the page that searchVehicleForDeliveryClosing returns: a delivery id paired with its
 * vehicle, read through the getters.
 */
package com.callalix.mcc.Network.Entities.Response;

import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;

public class DeliveryItemResponse {

    int deliveryId;
    VehicleForObjectTypeOfModel vehicle;

    public int getDeliveryId() {
        return deliveryId;
    }

    public VehicleForObjectTypeOfModel getVehicle() {
        return vehicle;
    }
}
