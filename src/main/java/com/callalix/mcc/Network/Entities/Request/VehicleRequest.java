package com.callalix.mcc.Network.Entities.Request;

import java.util.List;

/**
 * A page of dashboard rows: statusId "" means all, subStatus narrows idle vehicles (3 for sale,
 * 4 total loss). Unset boxed fields are omitted.
 */
public class VehicleRequest {

    int skipCount;
    int maxResultCount;
    String statusId;
    Integer subStatus;
    List<Integer> subStatuses;

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    public void setSubStatuses(List<Integer> subStatuses) {
        this.subStatuses = subStatuses;
    }
}
