package com.talsatix.crs.Models;

/**
 * One translated string: the text key and its value in the requested language.
 */
public class LocalizeText {
    String key;
    String targetValue;

    // getters

    public String getKey() {
        return key;
    }

    public String getTargetValue() {
        return targetValue;
    }
}
