/*
 * Holds per-status vehicle counts for the dashboard behind getters only.
 */
package com.talsatix.crs.Models;

/**
 * Vehicle counts per status for the dashboard.
 */
public class VehicleSummary {
    /**
     * total is stored as received and is not summed from the other counts here, so it need not
     * equal their sum.
     */
    int total;
    int hired;
    int onNrm;
    int workShop;
    int forSale;
    int totalLoss;
    int booked;
    int idle;

    // getters

    public int getTotal() {
        return total;
    }

    public int getHired() {
        return hired;
    }

    public int getOnNrm() {
        return onNrm;
    }

    public int getWorkShop() {
        return workShop;
    }

    public int getForSale() {
        return forSale;
    }

    public int getTotalLoss() {
        return totalLoss;
    }

    public int getBooked() {
        return booked;
    }

    public int getIdle() {
        return idle;
    }
}
