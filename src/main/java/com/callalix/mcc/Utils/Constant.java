package com.callalix.mcc.Utils;

/**
 * Server addresses come from the "crs.base.url" setting (default: the stand-in server on this
 * machine) and must end in "/".
 */
public class Constant {

    private static final String SERVER_URL = System.getProperty("crs.base.url", "https://localhost:8443/");

    public static String BASE_URL = SERVER_URL;
    public static final String SPEED_BASE_URL = SERVER_URL;
    public static final String ALJAZIRAH_BASE_URL = SERVER_URL;

    // ISO 3166 code compared, ignoring case, with Util.countryISO.
    public static final String SAUDIA_CODE = "SA";
    // Tenant name compared, ignoring case, with the signed-in tenant.
    public static final String ALJAZIRAH = "Aljazirah";
}
