/*
 * Holds a verification status string and an expected code length; getStatusCode and setStatusCode
 * read and write the status field.
 */
package com.callalix.mcc.Models;

public class CodeVerificationFregDto {
public String status;
public int codeLenght;

    public String getStatusCode() {
        return status;
    }

    public void setStatusCode(String statusCode) {
        this.status = statusCode;
    }

    public int getCodeLenght() {
        return codeLenght;
    }

    public void setCodeLenght(int codeLenght) {
        this.codeLenght = codeLenght;
    }
}
