package com.talsatix.crs.Models;

/**
 * A country from the server's list, cached locally by DatabaseManager and offered by
 * CountrySearchAdapter by name.
 */
public class Country {
    Integer id;
    String name;
    String code;

    // getters and setters

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
