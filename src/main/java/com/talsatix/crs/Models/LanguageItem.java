package com.talsatix.crs.Models;

/**
 * A language the app can show: name is its culture code (e.g. "en", "ar"), displayName its label.
 */
public class LanguageItem {
    String name;
    String displayName;

    // getters and setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
