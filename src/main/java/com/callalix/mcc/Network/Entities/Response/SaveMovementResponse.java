/*
 * Result of the movement and delivery save and close calls: the list of ids the server returns.
 */
package com.callalix.mcc.Network.Entities.Response;

import java.util.ArrayList;

public class SaveMovementResponse {

    ArrayList<Long> movementIds;

    public ArrayList<Long> getMovementIds() {
        return movementIds;
    }
}
