package com.callalix.mcc.Network;

/**
 * The server's envelope: success, the result on success, and error{message, details} otherwise.
 */
public class WebResponse<T> {

    boolean success;
    T result;
    Error error;

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public Error getError() {
        return error;
    }

    public static class Error {

        String message;
        String details;

        public String getMessage() {
            return message;
        }

        public String getDetails() {
            return details;
        }
    }
}
