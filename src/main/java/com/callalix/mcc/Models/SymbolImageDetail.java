/*
 * Pairs a name with an image URL; only the URL has a getter.
 */
package com.callalix.mcc.Models;

public class SymbolImageDetail {
    String name;
    String imgUrl;

    public SymbolImageDetail(String name, String imgUrl) {
        this.name = name;
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
