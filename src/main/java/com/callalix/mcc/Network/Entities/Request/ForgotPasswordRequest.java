/*
 * Carries the e-mail address only; no format check happens here.
 */
package com.callalix.mcc.Network.Entities.Request;

public class ForgotPasswordRequest {

    String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
