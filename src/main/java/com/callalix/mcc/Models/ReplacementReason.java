/*
 * An id and a reason text with getters only, and no setters or constructor.
 */
package com.callalix.mcc.Models;

public class ReplacementReason {
    Integer id;
    String reason;

    public Integer getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }
}
