/*
 * Wraps a MovementInfo, supplied at construction, and an optional AccidentDto.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.AccidentDto;
import com.callalix.mcc.Models.MovementInfo;

public class NRMMovementRequest {
    /**
     * The accessors call this NRMMovement, but Gson by default keys it by the field name nRM.
     */
    MovementInfo nRM;
    /**
     * Has a setter but no getter, and stays null unless setAccident runs.
     */
    AccidentDto accident;

    public NRMMovementRequest(MovementInfo nRM) {
        this.nRM = nRM;
    }

    public MovementInfo getNRMMovement() {
        return nRM;
    }

    public void setNRMMovement(MovementInfo nRMMovement) {
        this.nRM = nRMMovement;
    }

    public void setAccident(AccidentDto accident) {
        this.accident = accident;
    }
}
