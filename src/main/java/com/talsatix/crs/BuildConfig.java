package com.talsatix.crs;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talsatix.crs";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "1.2.2.66";
}
