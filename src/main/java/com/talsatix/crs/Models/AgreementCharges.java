/*
 * Describes one charge line of an agreement as a mutable bean: rate, units, discount, charge and
 * tax amounts, flags for acceptance, inclusion, taxability, closing and invoicing, and the rate
 * types and tariffs offered for it. Nothing here computes charges or tax from rate, units or
 * discount, so those values are stored exactly as given.
 */
package com.talsatix.crs.Models;

import java.util.ArrayList;

public class AgreementCharges {

	/**
	 * Ids are boxed Integer but their getters return int. Reading id, agreementType,
	 * chargesTypeId, agreementId or rateTypeId before it is set unboxes null and throws
	 * NullPointerException.
	 */
	Integer id;
	Integer agreementType;
	Integer chargesTypeId;
	Integer agreementId;
	Integer rateTypeId;
	RatesType rateType;
	/**
	 * Money fields are double while units is float, and Agreement keeps its totals as float, so
	 * copying a sum of these into an Agreement needs a narrowing cast.
	 */
	double rate;
	float units;
	Float discountPercent;
	double charges;
	double tax;
	/**
	 * Starts as an empty string, so getNotes returns non-null unless null is set explicitly.
	 */
	String notes = "";
	boolean accepted;
	boolean included;
	boolean taxable;
	double limit;
	boolean applyOnClosing;
	double excessRate;
	boolean isStatic;
	boolean isMandatory;
	ArrayList<RatesType> rateTypes;
	ArrayList<Tariff> tariff;
	ChargesType chargesType;
	boolean invoiceToDriver;

	/**
	 * Starts at -2 rather than 0 and changes only through setCheckedId.
	 */
	int checkedId = -2;

	public int getAgreementType() {
		return agreementType;
	}

	public void setAgreementType(int agreementType) {
		this.agreementType = agreementType;
	}

	public int getChargesTypeId() {
		return chargesTypeId;
	}

	public void setChargesTypeId(int chargesTypeId) {
		this.chargesTypeId = chargesTypeId;
	}

	public boolean isApplyOnClosing() {
		return applyOnClosing;
	}

	public void setApplyOnClosing(boolean applyOnClosing) {
		this.applyOnClosing = applyOnClosing;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean mandatory) {
		isMandatory = mandatory;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean aStatic) {
		isStatic = aStatic;
	}

	public ChargesType getChargesType() {
		return chargesType;
	}

	public void setChargesType(ChargesType chargesType) {
		this.chargesType = chargesType;
	}

	public ArrayList<RatesType> getRateTypes() {
		return rateTypes;
	}

	public void setRateTypes(ArrayList<RatesType> rateTypes) {
		this.rateTypes = rateTypes;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAgreementId() {
		return agreementId;
	}

	public void setAgreementId(int agreementId) {
		this.agreementId = agreementId;
	}

	public int getRateTypeId() {
		return rateTypeId;
	}

	public void setRateTypeId(int rateTypeId) {
		this.rateTypeId = rateTypeId;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public float getUnits() {
		return units;
	}

	public void setUnits(float units) {
		this.units = units;
	}

	public double getCharges() {
		return charges;
	}

	public void setCharges(double charges) {
		this.charges = charges;
	}

	public RatesType getRateType() {
		return rateType;
	}

	public void setRateType(RatesType rateType) {
		this.rateType = rateType;
	}

	public boolean isTaxable() {
		return taxable;
	}

	public void setTaxable(boolean taxable) {
		this.taxable = taxable;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public double getLimit() {
		return limit;
	}

	public void setLimit(double limit) {
		this.limit = limit;
	}

	public double getExcessRate() {
		return excessRate;
	}

	public void setExcessRate(double excessRate) {
		this.excessRate = excessRate;
	}

	public ArrayList<Tariff> getTariff() {
		return tariff;
	}

	public void setTariff(ArrayList<Tariff> tariff) {
		this.tariff = tariff;
	}

	public int getCheckedId() {
		return checkedId;
	}

	public void setCheckedId(int checkedId) {
		this.checkedId = checkedId;
	}

	/**
	 * This overload accepts null. A call with an int argument picks the int version above, which
	 * cannot store null.
	 */
	public void setAgreementType(Integer agreementType) {
		this.agreementType = agreementType;
	}

	public Float getDiscountPercent() {
		// Mixing the int 0 with a Float promotes both to float, so the result is never null: null
		// gives 0.0, and a stored 12.5 gives 12.5.
		return discountPercent == null ? 0:discountPercent;
	}

	public void setDiscountPercent(Float discountPercent) {
		this.discountPercent = discountPercent;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public boolean isInvoiceToDriver() {
		return invoiceToDriver;
	}

	public void setInvoiceToDriver(boolean invoiceToDriver) {
		this.invoiceToDriver = invoiceToDriver;
	}
}
