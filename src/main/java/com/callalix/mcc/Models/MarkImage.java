package com.callalix.mcc.Models;

/**
 * An image waiting for upload: imagePath is the local file, guid the blob name; id is its row in
 * the local database.
 */
public class MarkImage {
    int id;
    String guid;
    String imagePath;
    String imageURL;
    int width;
    int height;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
