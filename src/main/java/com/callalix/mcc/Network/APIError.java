package com.callalix.mcc.Network;

/**
 * The error body of a non-2xx reply, {"message": "..."}; empty when the body could not be read.
 */
public class APIError {

    String message;

    public APIError() {
    }

    public String message() {
        return message;
    }
}
