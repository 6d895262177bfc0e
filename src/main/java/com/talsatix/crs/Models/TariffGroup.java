package com.talsatix.crs.Models;

/**
 * A vehicle's tariff group. interiorDiagramName names the interior image served under app/images/.
 */
public class TariffGroup {
    String title;
    String normalizedTitle;
    String interiorDiagramName;

    // getters

    public String getTitle() {
        return title;
    }

    public String getNormalizedTitle() {
        return normalizedTitle;
    }

    public String getInteriorDiagramName() {
        return interiorDiagramName;
    }
}
