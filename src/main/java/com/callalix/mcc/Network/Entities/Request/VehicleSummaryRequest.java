/*
 * Has no fields, so Gson would serialize an instance as an empty object.
 */
package com.callalix.mcc.Network.Entities.Request;

public class VehicleSummaryRequest {
}
