/*
 * Holds one discount code record as plain mutable fields, with a getter and setter for each field
 * and no validation or derived values.
 */
package com.talsatix.crs.Models;

public class DiscountCode {

    long id;
    /**
     * Stored as a float with no range check, so the setter accepts any value, including one below
     * zero or above 100.
     */
    float maxDiscountPercent;
    int validForHours;
    String code;
    /**
     * The accessor pair is named isUsed/setUsed, so JavaBeans-style naming sees a property called
     * used while the field itself is named isUsed.
     */
    boolean isUsed;
    /**
     * Free text; this class enforces no fixed set of status values.
     */
    String status;


    // getters and setters


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public float getMaxDiscountPercent() {
        return maxDiscountPercent;
    }

    public void setMaxDiscountPercent(float maxDiscountPercent) {
        this.maxDiscountPercent = maxDiscountPercent;
    }

    public int getValidForHours() {
        return validForHours;
    }

    public void setValidForHours(int validForHours) {
        this.validForHours = validForHours;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setUsed(boolean used) {
        isUsed = used;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
