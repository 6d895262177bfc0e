/*
 * Holds login credentials as given, with the username or e-mail in one field, plus a flag that
 * stays false until setNewMethod(true) is called. Nothing here checks them.
 */
package com.callalix.mcc.Network.Entities.Request;

public class LoginRequest {

    String usernameOrEmailAddress;
    String password;
    /**
     * Same key as RegistrationRequest.isNewMethod.
     */
    boolean isNewMethod;

    public void setUsernameOrEmailAddress(String usernameOrEmailAddress) {
        this.usernameOrEmailAddress = usernameOrEmailAddress;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNewMethod(boolean newMethod) {
        isNewMethod = newMethod;
    }
}
