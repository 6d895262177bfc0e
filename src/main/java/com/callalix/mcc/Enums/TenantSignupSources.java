package com.callalix.mcc.Enums;

/**
 * Where a tenant signed up from; getValue is sent as signupSource.
 */
public enum TenantSignupSources {
    Android(1);

    private final int id;

    TenantSignupSources(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
