/*
 * Bundles a vehicle id, a sub-status, a date-time string, optional reason and contact ids, an
 * accessory check list, notes, document images and a staff signature string in one mutable holder.
 * Every field is set on its own through its setter, and nothing here validates the fields or
 * relates one to another.
 */
package com.callalix.mcc.Network.Entities.Request;

import com.callalix.mcc.Models.AccessoryItem;
import com.callalix.mcc.Models.DocumentImage;

import java.util.ArrayList;
import java.util.List;

public class ChangeStatusRequest {

    /**
     * vehicleId and subStatus are primitives and default to 0 when unset. The boxed Integer ids
     * stay null, so an absent reason or contact can be told apart from id 0.
     */
    long vehicleId;
    int subStatus;
    String dateAndTime;
    Integer notReadyReasonId;
    /**
     * The setters store the list references they are given without copying them. Later changes to
     * a passed list therefore show through the getters.
     */
    List<AccessoryItem> inCheckList;
    Integer contactId;
    String notes;
    ArrayList<DocumentImage> documents;
    /**
     * The signature is a single String supplied by the caller, and no encoding or check is applied
     * here.
     */
    String staffSignature;

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    public String getDateAndTime() {
        return dateAndTime;
    }

    public void setDateAndTime(String dateAndTime) {
        this.dateAndTime = dateAndTime;
    }

    public Integer getNotReadyReasonId() {
        return notReadyReasonId;
    }

    public void setNotReadyReasonId(Integer notReadyReasonId) {
        this.notReadyReasonId = notReadyReasonId;
    }

    public List<AccessoryItem> getInCheckList() {
        return inCheckList;
    }

    public void setInCheckList(List<AccessoryItem> inCheckList) {
        this.inCheckList = inCheckList;
    }

    public Integer getContactId() {
        return contactId;
    }

    public void setContactId(Integer contactId) {
        this.contactId = contactId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ArrayList<DocumentImage> getDocuments() {
        return documents;
    }

    public void setDocuments(ArrayList<DocumentImage> documents) {
        this.documents = documents;
    }

    public String getStaffSignature() {
        return staffSignature;
    }

    public void setStaffSignature(String staffSignature) {
        this.staffSignature = staffSignature;
    }
}
