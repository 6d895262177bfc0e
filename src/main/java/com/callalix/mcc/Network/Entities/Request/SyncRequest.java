/*
 * Holds an app name that defaults to "crs", the same value RegistrationRequest uses, and the
 * setter can override it.
 */
package com.callalix.mcc.Network.Entities.Request;

public class SyncRequest {

    String appName = "crs";

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
