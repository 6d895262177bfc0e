package com.callalix.mcc.Models;

/**
 * url is the local file while the image is on the device; imageURL is where the server keeps it.
 */
public class DocumentImage {
    int documentType;
    String name;
    String guid;
    String url;
    String imageURL;

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageURL() {
        return imageURL;
    }
}
