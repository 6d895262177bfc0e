/*
 * Holds one String id fixed at construction, with no getter or setter.
 */
package com.callalix.mcc.Network.Entities.Request;

public class RequestWithId {

    String id;

    public RequestWithId(String id) {
        this.id = id;
    }
}
