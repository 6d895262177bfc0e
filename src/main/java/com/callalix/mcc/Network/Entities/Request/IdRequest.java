/*
 * Holds a single boxed Integer id that stays null until setId runs.
 */
package com.callalix.mcc.Network.Entities.Request;

public class IdRequest {

    Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
