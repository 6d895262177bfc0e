/*
 * Wraps a single LanguagesResult in the field result, with one getter and one setter and nothing
 * else.
 */
package com.talsatix.crs.Models;

public class LanguagesObject {
    LanguagesResult result ;

    // getters and setters

    public LanguagesResult getResult() {
        return result;
    }

    public void setResult(LanguagesResult result) {
        this.result = result;
    }
}
