package com.callalix.mcc.Models;

/**
 * One intro page: a title, a description and a drawable resource id.
 */
public class Tutorial {
    String title;
    String description;
    int image;

    public Tutorial(String title, String description, int image) {
        this.title = title;
        this.description = description;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }
}
