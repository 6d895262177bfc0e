/*
 * Holds one validation query: a fleet code and four numeric codes for movement type, operation
 * type, check type and category.
 */
package com.callalix.mcc.Network.Entities.Request;

/**
 * Asks whether the vehicle with fleetCode may take the given movement.
 */
public class ValidateOperationRequest {

    String fleetCode;
    /**
     * All four codes are primitive ints, so any that are not set read 0.
     */
    int movementTypeId;
    int operationType;
    int checkType;
    int movementCategory;

    public void setFleetCode(String fleetCode) {
        this.fleetCode = fleetCode;
    }

    public void setMovementTypeId(int movementTypeId) {
        this.movementTypeId = movementTypeId;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public void setMovementCategory(int movementCategory) {
        this.movementCategory = movementCategory;
    }
}
