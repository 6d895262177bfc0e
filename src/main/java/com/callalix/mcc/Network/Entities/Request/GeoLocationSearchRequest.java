/*
 * Holds one keyword string, null until setKeyWord runs.
 */
package com.callalix.mcc.Network.Entities.Request;

public class GeoLocationSearchRequest {

    /**
     * Gson by default uses this capitalised field name as the JSON key.
     */
    String KeyWord;

    public String getKeyWord() {
        return KeyWord;
    }

    public void setKeyWord(String keyWord) {
        KeyWord = keyWord;
    }
}
