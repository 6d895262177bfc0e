/*
 * Carries movement data in three shapes: a single custody MovementInfo, a CustodyMovementList and
 * a list of MovementInfo. It also holds an optional AccidentDto. Each field is set on its own, and
 * nothing here checks which or how many are filled.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.AccidentDto;
import com.callalix.mcc.Models.MovementInfo;
import com.talsatix.crs.Models.CustodyMovementList;

import java.util.ArrayList;

public class SaveMovementRequest {

    MovementInfo custody;
    CustodyMovementList custodyList;
    /**
     * This field is write-only, as in NRMMovementRequest and ReplacementRequest, since no getter
     * exists.
     */
    AccidentDto accident;
    ArrayList<MovementInfo> movements;

    public ArrayList<MovementInfo> getMovements() {
        return movements;
    }

    public void setMovements(ArrayList<MovementInfo> movements) {
        this.movements = movements;
    }

    public MovementInfo getCustody() {
        return custody;
    }

    public void setCustody(MovementInfo custody) {
        this.custody = custody;
    }

    public CustodyMovementList getCustodyList() {
        return custodyList;
    }

    public void setCustodyList(CustodyMovementList custodyList) {
        this.custodyList = custodyList;
    }

    public void setAccident(AccidentDto accident) {
        this.accident = accident;
    }
}
