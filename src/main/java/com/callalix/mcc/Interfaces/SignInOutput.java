/*
 * Receives a sign-in result: a success flag, a message, and login data.
 */
package com.callalix.mcc.Interfaces;

import com.callalix.mcc.Network.Entities.Response.LoginResponse;

public interface SignInOutput {
    void onResponse(boolean isSuccess, String message, LoginResponse loginResponseModel);
}
