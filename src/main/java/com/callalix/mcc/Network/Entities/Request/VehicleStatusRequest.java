package com.callalix.mcc.Network.Entities.Request;

/**
 * Looks a vehicle up by fleet code (QR scan) or by id; only the one set is sent.
 */
public class VehicleStatusRequest {

    Long fleetCode;
    Long vehicleId;

    public void setFleetCode(long fleetCode) {
        this.fleetCode = fleetCode;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }
}
