/*
 * Holds a token, staff and user details, tenant, location, a maximum discount and two flags as a
 * mutable bean. Defaults mark unset values: an empty token and tenant, and a staffId of -1. The
 * two full constructors differ only in whether isModified is set. Neither sets maxDiscountPercent,
 * which stays 0 until its setter is called. getLocationId maps a missing location to 0.
 */
package com.callalix.mcc.Network.Entities.Response;

public class LoginResponse
{
    String token = "";
    /**
     * -1 marks that no staff id has been assigned, which the no-argument constructor keeps.
     */
    int staffId = -1;
    String userName;
    String userEmail;
    float maxDiscountPercent;
    String tenant = "";
    /**
     * Boxed so it can be null; callers reading it through the getter never see that null.
     */
    Integer locationId;
    boolean rememberMe, isModified;


    /**
     * Leaves every field at its default, so values must come from the setters.
     */
    public LoginResponse() { }

    public LoginResponse(String token, int staffId, String userName, String userEmail, String tenant, boolean rememberMe, Integer locationId)
    {
        this.token = token;
        this.staffId = staffId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.tenant = tenant;
        this.locationId = locationId;
        this.rememberMe = rememberMe;
    }

    public LoginResponse(String token, int staffId, String userName, String userEmail, String tenant, boolean rememberMe, Integer locationId, boolean isModified)
    {
        this.token = token;
        this.staffId = staffId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.tenant = tenant;
        this.locationId = locationId;
        this.rememberMe = rememberMe;
        this.isModified = isModified;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    public int getStaffId() {
        return staffId;
    }
    public void setStaffId(int staffId) {
        this.staffId = staffId;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Integer getLocationId()
    {
        // Unboxes to 0 when unset, so a stored 0 and a missing location cannot be told apart.
        return locationId == null ? 0 : locationId;
    }

    public void setLocationId(Integer locationId)
    {
        this.locationId = locationId;
    }

    public float getMaxDiscountPercent() {
        return maxDiscountPercent;
    }

    public void setMaxDiscountPercent(float maxDiscountPercent) {
        this.maxDiscountPercent = maxDiscountPercent;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public boolean isModified() {
        return isModified;
    }

    /**
     * The setter is named setModified while the field and getter use isModified.
     */
    public void setModified(boolean modified) {
        isModified = modified;
    }
}
