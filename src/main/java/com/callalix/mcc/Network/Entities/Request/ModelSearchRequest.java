/*
 * Holds one name string, null until setName is called.
 */
package com.callalix.mcc.Network.Entities.Request;

public class ModelSearchRequest {
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
