/*
 * Holds search criteria for vehicles: plate number, fleet code, status id, a source string and a
 * list of sub-status codes. Every field stays null until its setter runs.
 */
package com.callalix.mcc.Network.Entities.Request;

import java.util.List;

public class VehicleSearchRequest {

    String plateNo;
    String fleetCode;
    String statusId;
    String source;
    /**
     * Stored as given, not copied.
     */
    List<Integer> subStatuses;

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public void setFleetCode(String fleetCode) {
        this.fleetCode = fleetCode;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSubStatuses(List<Integer> subStatuses) {
        this.subStatuses = subStatuses;
    }
}
