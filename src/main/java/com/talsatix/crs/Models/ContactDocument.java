package com.talsatix.crs.Models;

import com.callalix.mcc.Models.DocumentImage;

import java.util.ArrayList;

/**
 * One identity document of a contact. name is the display title given at construction.
 * documentNo starts empty rather than null, so callers can test its length before it is typed in.
 */
public class ContactDocument {
    String name;
    int identityDocumentType;
    String documentNo = "";
    String issuedBy;
    String issueDate;
    String expiryDate;
    ArrayList<DocumentImage> images;

    public ContactDocument(String name) {
        this.name = name;
    }

    // getters and setters

    public String getName() {
        return name;
    }

    public void setIdentityDocumentType(int identityDocumentType) {
        this.identityDocumentType = identityDocumentType;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public ArrayList<DocumentImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<DocumentImage> images) {
        this.images = images;
    }
}
