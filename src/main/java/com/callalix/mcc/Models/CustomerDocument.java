/*
 * A plain model for one identity document: its type number and its document number, both set
 * through setters.
 */
package com.callalix.mcc.Models;

/**
 * identityDocumentType follows IdentityDocument: 2 passport, 3 national id, 4 driving license.
 */
public class CustomerDocument {
    int identityDocumentType;
    String documentNo;

    public void setIdentityDocumentType(int identityDocumentType) {
        this.identityDocumentType = identityDocumentType;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }
}
