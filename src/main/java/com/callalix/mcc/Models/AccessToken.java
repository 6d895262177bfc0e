package com.callalix.mcc.Models;

/**
 * Storage credentials: token is the SAS token, baseUrl the container URL the blobs go under.
 */
public class AccessToken {
    String token;
    String baseUrl;

    public String getToken() {
        return token;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
