/*
 * Declares an empty response type with no fields or methods.
 */
package com.callalix.mcc.Network.Entities.Response;

public class ForgotPasswordResponse {
}
