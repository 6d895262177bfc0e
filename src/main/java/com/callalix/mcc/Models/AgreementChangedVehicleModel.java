/*
 * Holds the full state of a rental agreement whose vehicle is being changed: identifiers, dates,
 * charges, movements, linked contacts, signatures, tariff, sale order, amounts and pickup
 * location. Every field is reached only through a plain getter and setter, with no validation and
 * no derived values, so keeping related fields consistent is the caller's job. Boxed fields start
 * as null and primitive ones as 0 or false, so an unset id reads as null while an unset amount
 * reads as 0.
 */
package com.callalix.mcc.Models;

import com.talsatix.crs.Enums.AgreementOperation;
import com.talsatix.crs.Models.AgreementCharges;
import com.talsatix.crs.Models.AgreementSignature;
import com.talsatix.crs.Models.TariffCard;
import com.talsatix.crs.Models.Voucher;

import java.util.ArrayList;

public class AgreementChangedVehicleModel {
    /**
     * Boxed Integer ids read null until set; for example, a new instance returns null from
     * getVehicleId but 0 from getAgreementCategory.
     */
    Integer id;
    Integer agreementType;
    String agreementNo;
    String manualAgreementNo;
    Integer vehicleId;
    Integer customerId;
    Integer driverId;
    /**
     * Dates are kept as plain strings; nothing here parses them or checks that startDate comes
     * before endDate.
     */
    String startDate;
    String endDate;
    Integer status;
    /**
     * Neither list is initialised, so getCharges and getMovements return null on a new instance.
     * The getters hand back the stored list itself, so changes made through it change this model.
     */
    ArrayList<AgreementCharges> charges;
    ArrayList<MovementInfo> movements;
    /**
     * Several entities are stored both as an id and as an object: vehicleId and vehicle,
     * customerId and customer, driverId and driver, additionalDriverId and additionalDriver,
     * salesPersonId and salesPerson, saleOrderId and saleOrder, and tariffCardId and tariffCard.
     * Each setter updates only its own field, so a pair can disagree unless both halves are set.
     */
    VehicleForObjectTypeOfModel vehicle;


    /**
     * The signature field is read and written through getAgreementSignature and
     * setAgreementSignature, while userSignature has accessors that match its name.
     */
    AgreementSignature signature;
    AgreementSignature userSignature;
    Contact customer;
    Contact driver;
    Contact additionalDriver;
    Contact salesPerson;
    /**
     * agreementOperation is an enum reference and stays null until set.
     */
    AgreementOperation agreementOperation;
    /**
     * Tax, charge and discount amounts are independent floats. Setting taxPercent or discount does
     * not recompute tax or totalCharges; for example, taxPercent 5 with totalCharges 100 leaves
     * tax at whatever value was last set.
     */
    float taxPercent;
    float tax;
    float totalCharges;
    float discount;
    Integer additionalDriverId;

    /**
     * tariffCardId is a Long while tempTariffCardId is an Integer, so the two cannot be assigned
     * to each other without conversion.
     */
    Long tariffCardId;
    Integer tempTariffCardId;
    Integer saleOrderId;
    Voucher saleOrder;

    Integer salesPersonId;
    Integer driverType;

    /**
     * notes and notes2 are two independent free-text fields, each with its own accessors.
     */
    String notes;
    String notes2;
    /**
     * advance and deposit are primitive floats that read 0 until set, so a stored 0 cannot be told
     * apart from a value that was never supplied.
     */
    float advance;
    float deposit;
    /**
     * The boolean accessors are isPermanentVehicle with setPermanentVehicle and isTaxExempted with
     * setTaxExempted; each setter drops the "is" prefix.
     */
    boolean isPermanentVehicle;
    String poNo;

    TariffCard tariffCard;
    /**
     * agreementCategory is a primitive int and defaults to 0, unlike the boxed agreementType,
     * which defaults to null.
     */
    int agreementCategory;
    boolean isTaxExempted;

    String pickupLocationAddress;
    /**
     * The address text and the GeoLocation have separate setters, and neither is derived from the
     * other.
     */
    GeoLocation pickupLocation;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAgreementNo() {
        return agreementNo;
    }

    public void setAgreementNo(String agreementNo) {
        this.agreementNo = agreementNo;
    }

    public Integer getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(Integer agreementType) {
        this.agreementType = agreementType;
    }

    public String getManualAgreementNo() {
        return manualAgreementNo;
    }

    public void setManualAgreementNo(String manualAgreementNo) {
        this.manualAgreementNo = manualAgreementNo;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getDriverId() {
        return driverId;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public ArrayList<AgreementCharges> getCharges() {
        return charges;
    }

    public void setCharges(ArrayList<AgreementCharges> charges) {
        this.charges = charges;
    }

    public ArrayList<MovementInfo> getMovements() {
        return movements;
    }

    public void setMovements(ArrayList<MovementInfo> movements) {
        this.movements = movements;
    }

    public VehicleForObjectTypeOfModel getVehicle() {
        return vehicle;
    }

    public void setVehicle(VehicleForObjectTypeOfModel vehicle) {
        this.vehicle = vehicle;
    }

    public Contact getCustomer() {
        return customer;
    }

    public void setCustomer(Contact customer) {
        this.customer = customer;
    }

    public Contact getDriver() {
        return driver;
    }

    public void setDriver(Contact driver) {
        this.driver = driver;
    }

    public AgreementOperation getAgreementOperation() {
        return agreementOperation;
    }

    public void setAgreementOperation(AgreementOperation agreementOperation) {
        this.agreementOperation = agreementOperation;
    }

    public float getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(float taxPercent) {
        this.taxPercent = taxPercent;
    }

    public float getTax() {
        return tax;
    }

    public void setTax(float tax) {
        this.tax = tax;
    }

    public float getTotalCharges() {
        return totalCharges;
    }

    public void setTotalCharges(float totalCharges) {
        this.totalCharges = totalCharges;
    }

    public Contact getAdditionalDriver() {
        return additionalDriver;
    }

    public void setAdditionalDriver(Contact additionalDriver) {
        this.additionalDriver = additionalDriver;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public Integer getAdditionalDriverId() {
        return additionalDriverId;
    }

    public void setAdditionalDriverId(Integer additionalDriverId) {
        this.additionalDriverId = additionalDriverId;
    }

    public AgreementSignature getAgreementSignature() {
        return signature;
    }

    public void setAgreementSignature(AgreementSignature agreementSignature) {
        this.signature = agreementSignature;
    }

    public Contact getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(Contact salesPerson) {
        this.salesPerson = salesPerson;
    }

    public Integer getSalesPersonId() {
        return salesPersonId;
    }

    public void setSalesPersonId(Integer salesPersonId) {
        this.salesPersonId = salesPersonId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes2() {
        return notes2;
    }

    public void setNotes2(String notes2) {
        this.notes2 = notes2;
    }

    public float getAdvance() {
        return advance;
    }

    public void setAdvance(float advance) {
        this.advance = advance;
    }

    public float getDeposit() {
        return deposit;
    }

    public void setDeposit(float deposit) {
        this.deposit = deposit;
    }

    public boolean isPermanentVehicle() {
        return isPermanentVehicle;
    }

    public void setPermanentVehicle(boolean permanentVehicle) {
        isPermanentVehicle = permanentVehicle;
    }

    public Integer getSaleOrderId() {
        return saleOrderId;
    }

    public void setSaleOrderId(Integer saleOrderId) {
        this.saleOrderId = saleOrderId;
    }

    public TariffCard getTariffCard() {
        return tariffCard;
    }

    /**
     * Replacing tariffCard leaves tariffCardId and tempTariffCardId as they were.
     */
    public void setTariffCard(TariffCard tariffCard) {
        this.tariffCard = tariffCard;
    }

    public Long getTariffCardId() {
        return tariffCardId;
    }

    public void setTariffCardId(Long tariffCardId) {
        this.tariffCardId = tariffCardId;
    }

    public AgreementSignature getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(AgreementSignature userSignature) {
        this.userSignature = userSignature;
    }

    public int getAgreementCategory() {
        return agreementCategory;
    }

    public void setAgreementCategory(int agreementCategory) {
        this.agreementCategory = agreementCategory;
    }

    public Voucher getSaleOrder() {
        return saleOrder;
    }

    public void setSaleOrder(Voucher saleOrder) {
        this.saleOrder = saleOrder;
    }

    public String getPoNo() {
        return poNo;
    }

    public void setPoNo(String poNo) {
        this.poNo = poNo;
    }

    public Integer getDriverType() {
        return driverType;
    }

    public void setDriverType(Integer driverType) {
        this.driverType = driverType;
    }

    public boolean isTaxExempted() {
        return isTaxExempted;
    }

    public void setTaxExempted(boolean taxExempted) {
        isTaxExempted = taxExempted;
    }

    public Integer getTempTariffCardId() {
        return tempTariffCardId;
    }

    public void setTempTariffCardId(Integer tempTariffCardId) {
        this.tempTariffCardId = tempTariffCardId;
    }

    public String getPickupLocationAddress() {
        return pickupLocationAddress;
    }

    public void setPickupLocationAddress(String pickupLocationAddress) {
        this.pickupLocationAddress = pickupLocationAddress;
    }

    public GeoLocation getPickupLocation() {
        return pickupLocation;
    }

    /**
     * Stores the GeoLocation reference as given, so later changes to that object are seen through
     * getPickupLocation.
     */
    public void setPickupLocation(GeoLocation pickupLocation) {
        this.pickupLocation = pickupLocation;
    }
}
