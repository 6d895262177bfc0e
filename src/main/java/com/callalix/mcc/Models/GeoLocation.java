package com.callalix.mcc.Models;

/**
 * A new GeoLocation has no webID, which callers read as "no location picked", and an empty title,
 * which they compare with the location field's text.
 */
public class GeoLocation {
    Integer id;
    String name;
    String title = "";
    String webID;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getWebID() {
        return webID;
    }
}
