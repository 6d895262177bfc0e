package com.callalix.mcc.Network.Entities.Response;

/**
 * The Google login/sign-up reply has the same shape as LoginResponse.
 */
public class ExternalLoginOrSignUpResponse extends LoginResponse {
}
