/*
 * Holds the ids of an in movement and an out movement, plus the in movement's MovementInfo object.
 * The three id getters map null to 0, so a 0 from them can mean the value was never set. The
 * MovementInfo getter has no such default and may return null.
 */
package com.talsatix.crs.Models;

import com.callalix.mcc.Models.MovementInfo;

public class CustodyMovementList {
    Integer id;

    public Integer getId() {
        return id == null? 0: id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getInMovementId() {
        return inMovementId == null? 0: inMovementId;
    }

    public void setInMovementId(Integer inMovementId) {
        this.inMovementId = inMovementId;
    }

    public Integer getOutMovementId() {
        return outMovementId == null? 0: outMovementId;
    }

    public void setOutMovementId(Integer outMovementId) {
        this.outMovementId = outMovementId;
    }

    Integer inMovementId;
    Integer outMovementId;
    MovementInfo inMovement;

    public MovementInfo getInMovement() {
        return inMovement;
    }

    public void setInMovement(MovementInfo inMovement) {
        this.inMovement = inMovement;
    }
}
