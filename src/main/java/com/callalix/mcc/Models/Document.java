package com.callalix.mcc.Models;

import java.util.ArrayList;

/**
 * A titled group of image paths, e.g. all passport pages.
 */
public class Document {
    String title;
    ArrayList<String> images;

    public Document(String title, ArrayList<String> images) {
        this.title = title;
        this.images = images;
    }

    public ArrayList<String> getImages() {
        return images;
    }
}
