/*
 * Holds one MovementInfo, in a field named workshop, as the body that saveWorkshopMovement and
 * closeWorkshopMovement send.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.MovementInfo;

public class WorkshopMovementRequest {

    MovementInfo workshop;

    public WorkshopMovementRequest(MovementInfo workshop) {
        this.workshop = workshop;
    }
}
