/*
 * Collects the details of one accident report, including its images, through write-only setters.
 * The boxed ids and isPoliceReport stay null until set. whosFault is a primitive int that starts
 * at 0, and documents starts as an empty list rather than null.
 */
package com.callalix.mcc.Models;

import java.util.ArrayList;
import java.util.List;

public class AccidentDto {
    Long id;
    String accidentDateTime;
    Long movementId;
    Long vehicleId;
    Long invoiceId;
    String policeReportNo;
    int whosFault;
    List<AccidentImage> documents = new ArrayList<>();
    Boolean isPoliceReport;

    public void setId(long id) {
        this.id = id;
    }

    public void setMovementId(long movementId) {
        this.movementId = movementId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setWhosFault(int whosFault) {
        this.whosFault = whosFault;
    }

    /**
     * Stores the given list reference rather than a copy, so passing null replaces the empty-list
     * default with null.
     */
    public void setDocuments(List<AccidentImage> documents) {
        this.documents = documents;
    }

    public void setAccidentDateTime(String accidentDateTime) {
        this.accidentDateTime = accidentDateTime;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setPoliceReportNo(String policeReportNo) {
        this.policeReportNo = policeReportNo;
    }

    public void setPoliceReport(Boolean isPoliceReport) {
        this.isPoliceReport = isPoliceReport;
    }
}
