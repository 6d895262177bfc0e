/*
 * Holds one agreement as a mutable data bean with plain fields for identifiers, dates, money
 * amounts and flags, plus linked objects such as the vehicle, contacts, charge lines, movements,
 * signatures, tariff card and sale-order voucher, each reached through a getter and setter pair.
 * No method computes, validates or cross-checks anything, so whatever fills the object must keep
 * paired values consistent, for example vehicle with vehicleId or tariffCard with tariffCardId.
 * Fields have no access modifier, so other classes in the same package can read and write them
 * without going through the accessors.
 */
package com.talsatix.crs.Models;

import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.Vehicle;
import com.talsatix.crs.Enums.AgreementOperation;

import java.util.ArrayList;

public class Agreement {
    /**
     * Identifier and reference fields are Integer, so an unset value reads back as null rather
     * than 0, and code that unboxes them into int must check for null first.
     */
    Integer id;
    String agreementNo;
    String manualAgreementNo;
    Integer vehicleId;
    Integer customerId;
    Integer driverId;
    Integer status;
    /**
     * Start and end dates are kept as raw strings with no parsing or format check, so their layout
     * is whatever the producer supplied.
     */
    String startDate;
    String endDate;
    /**
     * Tax rate, tax amount and total are stored values, not derived ones. Changing charges,
     * taxPercent or discount does not update tax or totalCharges, so callers must recompute and
     * set them. Being primitive floats, they read 0 until set.
     */
    float taxPercent;
    float tax;
    float totalCharges;
    /**
     * Each charge line carries its own agreementId, and nothing here ties that value to this
     * object's id.
     */
    ArrayList<AgreementCharges> charges;
    ArrayList<MovementInfo> movements;
    /**
     * The vehicle, customer and driver objects sit beside their numeric ids, and setting one of a
     * pair leaves the other unchanged.
     */
    Vehicle vehicle;
    Contact customer;
    Contact driver;
    AgreementOperation agreementOperation;
    Contact additionalDriver;
    Integer additionalDriverId;
    float discount;
    Integer agreementType;
    AgreementSignature signature;
    Contact salesPerson;
    Integer salesPersonId;
    float advance;
    String notes;
    String notes2;
    float deposit;
    /**
     * The field has an is prefix while its accessors are isPermanentVehicle and
     * setPermanentVehicle, so bean-based tools see a property called permanentVehicle; the same
     * holds for isTaxExempted.
     */
    boolean isPermanentVehicle;
    Integer saleOrderId;
    TariffCard tariffCard;
    /**
     * This id is a Long while tempTariffCardId is an Integer, so moving an id between the two
     * needs an explicit conversion.
     */
    Long tariffCardId;
    AgreementSignature userSignature;
    /**
     * This is a primitive int, so it reads 0 when never set, unlike agreementType, which stays
     * null.
     */
    int agreementCategory;
    Voucher saleOrder;
    String poNo;
    Integer driverType;
    boolean isTaxExempted;
    Integer tempTariffCardId;
    String pickupLocationAddress;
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
        // Returns the stored list itself, so adding or removing lines through the result changes
        // this agreement.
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

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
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

    /**
     * The accessors are named for agreementSignature while the field is signature, so
     * property-based mapping and field-based mapping see different names.
     */
    public AgreementSignature getAgreementSignature() {
        return signature;
    }

    public void setAgreementSignature(AgreementSignature signature) {
        this.signature = signature;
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

    public void setTariffCard(TariffCard tariffCard) {
        this.tariffCard = tariffCard;
    }

    public Long getTariffCardId() {
        return tariffCardId;
    }

    public void setTariffCardId(Long tariffCardId) {
        this.tariffCardId = tariffCardId;
    }

    /**
     * This is a second, separate AgreementSignature, and setting one signature never touches the
     * other.
     */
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

    public void setPickupLocation(GeoLocation pickupLocation) {
        this.pickupLocation = pickupLocation;
    }
}
