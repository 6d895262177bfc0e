/*
 * A plain model holding an accessory's id and display name.
 */
package com.callalix.mcc.Models;

public class AccessoryItem {
    int id;
    String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
