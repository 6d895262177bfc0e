package com.talsatix.crs.Models;

/**
 * A named tariff card. A null id marks the local "default tariff" entry, which is never sent.
 */
public class TariffCard {
    Integer id;
    String name;

    public TariffCard(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    // getters

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
