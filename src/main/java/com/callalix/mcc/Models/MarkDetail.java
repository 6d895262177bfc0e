/*
 * Holds one mark's ids, type, status, description, position and images with plain accessors.
 * vehicleId and status can be set but not read back here, and the int ids read 0 until set.
 */
package com.callalix.mcc.Models;

import java.util.ArrayList;

/**
 * A damage mark on a vehicle. vector is JSON text: {"X":..,"Y":..} for a point, or
 * {"From":{..},"To":{..}} for a line.
 */
public class MarkDetail {
    int id;
    int vehicleId;
    int markTypeId;
    int status;
    String description;
    /**
     * Stored as text, without checking that it matches either shape.
     */
    String vector;
    /**
     * Null until setImages runs; the setter keeps the caller's list itself, not a copy.
     */
    ArrayList<MarkImage> images;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getMarkTypeId() {
        return markTypeId;
    }

    public void setMarkTypeId(int markTypeId) {
        this.markTypeId = markTypeId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVector() {
        return vector;
    }

    public void setVector(String vector) {
        this.vector = vector;
    }

    public ArrayList<MarkImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<MarkImage> images) {
        this.images = images;
    }
}
