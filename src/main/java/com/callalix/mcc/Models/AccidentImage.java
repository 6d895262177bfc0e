/*
 * Describes one accident document image by id, owning accident id, document type, name, guid and
 * two URLs. It implements Serializable, so it can be written with Java object serialization.
 */
package com.callalix.mcc.Models;

import java.io.Serializable;

public class AccidentImage implements Serializable {
    long id;
    long accidentId;
    int documentType;
    String name;
    String guid;
    /**
     * url and imageURL are separate fields with their own accessors; setting one leaves the other
     * unchanged.
     */
    String url;
    String imageURL;

    public void setId(long id) {
        this.id = id;
    }

    public void setAccidentId(long accidentId) {
        this.accidentId = accidentId;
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

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
}
