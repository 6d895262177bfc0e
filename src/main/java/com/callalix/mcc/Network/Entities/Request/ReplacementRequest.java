/*
 * Groups an agreement id with an incoming and an outgoing MovementInfo, plus a delivery movement
 * id, two Boolean flags and an AccidentDto. The three-argument constructor fills the agreement id
 * and both movements. The no-argument constructor leaves every field at its default for the
 * setters to fill.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.AccidentDto;
import com.callalix.mcc.Models.MovementInfo;

public class ReplacementRequest {

    Integer deliveryMovementId;
    /**
     * agreementId is a primitive int and reads 0 if never set. deliveryMovementId and the two
     * flags are boxed and stay null until set.
     */
    int agreementId;
    MovementInfo inMovement;
    MovementInfo outMovement;
    /**
     * The accessors drop the "is" prefix, as in getPermanentVehicle. Gson, however, by default
     * keys these by the field names isPermanentVehicle and isReplacementForService.
     */
    Boolean isPermanentVehicle;
    Boolean isReplacementForService;
    AccidentDto accident;

    public ReplacementRequest() {

    }

    public ReplacementRequest(int agreementId, MovementInfo inMovement, MovementInfo outMovement) {
        this.agreementId = agreementId;
        this.inMovement = inMovement;
        this.outMovement = outMovement;
    }

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public MovementInfo getInMovement() {
        return inMovement;
    }

    public void setInMovement(MovementInfo inMovement) {
        this.inMovement = inMovement;
    }

    public MovementInfo getOutMovement() {
        return outMovement;
    }

    public void setOutMovement(MovementInfo outMovement) {
        this.outMovement = outMovement;
    }

    public Boolean getPermanentVehicle() {
        return isPermanentVehicle;
    }

    public void setPermanentVehicle(Boolean permanentVehicle) {
        isPermanentVehicle = permanentVehicle;
    }

    public Boolean getReplacementForService() {
        return isReplacementForService;
    }

    public void setReplacementForService(Boolean replacementForService) {
        isReplacementForService = replacementForService;
    }

    /**
     * accident has a setter but no getter, so it can only be read reflectively, for example by a
     * serializer.
     */
    public void setAccident(AccidentDto accident) {
        this.accident = accident;
    }

    public Integer getDeliveryMovementId() {
        return deliveryMovementId;
    }

    public void setDeliveryMovementId(Integer deliveryMovementId) {
        this.deliveryMovementId = deliveryMovementId;
    }
}
