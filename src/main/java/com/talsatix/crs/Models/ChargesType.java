package com.talsatix.crs.Models;

/**
 * Kind of an agreement charge. chargesCategory holds a ChargesCategories value.
 */
public class ChargesType {
    int id;
    String name;
    int chargesCategory;

    // getters

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getChargesCategory() {
        return chargesCategory;
    }
}
