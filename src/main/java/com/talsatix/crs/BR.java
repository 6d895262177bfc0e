/*
 * Holds the binding id table, where only _all (zero) is defined.
 */
package com.talsatix.crs;

public class BR {
    public static final int _all = 0;
}
