/*
 * Groups a numeric type, an info string and a list of image details, all fixed by the constructor;
 * the getters return the stored list itself, so callers can change it.
 */
package com.callalix.mcc.Models;

import java.util.ArrayList;

public class SymbolDetails {
    int type;
    String info;
    ArrayList<SymbolImageDetail> images;

    public SymbolDetails(int type, String info, ArrayList<SymbolImageDetail> images) {
        this.type = type;
        this.info = info;
        this.images = images;
    }

    public int getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public ArrayList<SymbolImageDetail> getImages() {
        return images;
    }
}
