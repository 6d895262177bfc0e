/*
 * Result of registerAccount, which carries only the registered email.
 */
package com.callalix.mcc.Network.Entities.Response;

public class RegistrationResponse {

    String email;

    public String getEmail() {
        return email;
    }
}
