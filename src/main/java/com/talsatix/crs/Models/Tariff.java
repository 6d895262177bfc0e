/*
 * Holds one tariff line as mutable fields with getters and setters. Identifiers tie the line to a
 * tariff group, a charge type and a rate type. It stores a from/to band, a weekend flag, a normal
 * rate and a new-driver rate, and limit, excess and max-unit values. No method relates these
 * values to one another, and no method checks their ranges.
 */
package com.talsatix.crs.Models;

public class Tariff {
    int id;
    int tariffGroupId;
    /**
     * order is a float while subOrder is an int, so the primary ordering value can be fractional
     * and the secondary one cannot.
     */
    float order;
    int subOrder;
    int chargesTypeId;
    int rateTypeId;
    /**
     * from and to are stored as given, with no check that from is at most to. A band of 5 to 3 is
     * therefore held unchanged.
     */
    int from;
    int to;
    /**
     * Flag for whether this line applies to weekends. Nothing here selects between weekend and
     * other lines.
     */
    boolean weekEnd;
    double rate;
    /**
     * A second rate held alongside rate. This class does not choose between the two.
     */
    double rateNewDriver;
    String notes;
    boolean included;
    /**
     * limit, excessRate and maxUnits are only stored. No calculation in this class combines them
     * with rate.
     */
    double limit;
    double excessRate;
    int maxUnits;


    // getters and setters


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public void setTariffGroupId(int tariffGroupId) {
        this.tariffGroupId = tariffGroupId;
    }

    public float getOrder() {
        return order;
    }

    public void setOrder(float order) {
        this.order = order;
    }

    public int getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(int subOrder) {
        this.subOrder = subOrder;
    }

    public int getChargesTypeId() {
        return chargesTypeId;
    }

    public void setChargesTypeId(int chargesTypeId) {
        this.chargesTypeId = chargesTypeId;
    }

    public int getRateTypeId() {
        return rateTypeId;
    }

    public void setRateTypeId(int rateTypeId) {
        this.rateTypeId = rateTypeId;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public boolean isWeekEnd() {
        return weekEnd;
    }

    public void setWeekEnd(boolean weekEnd) {
        this.weekEnd = weekEnd;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getRateNewDriver() {
        return rateNewDriver;
    }

    public void setRateNewDriver(double rateNewDriver) {
        this.rateNewDriver = rateNewDriver;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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

    public int getMaxUnits() {
        return maxUnits;
    }

    public void setMaxUnits(int maxUnits) {
        this.maxUnits = maxUnits;
    }
}
