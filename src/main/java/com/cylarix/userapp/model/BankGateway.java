/*
 * Plain mutable holder for one bank account: id, bank name, holder name and number, the ibn value,
 * branch, country and logo, each with a getter and setter. No value is checked, so an unset String
 * reads as null and an unset id as 0.
 */
package com.cylarix.userapp.model;

/** A bank account that takes deposits, as /bankGateways lists it. */
public class BankGateway {
    private int id;
    private String name;
    private String holder_name;
    private String holder_number;
    /**
     * Kept as a String, so letters and leading zeros survive unchanged.
     */
    private String ibn;
    private String branch;
    private String country;
    /**
     * Only the stored text; turning it into an image address is left to whoever reads it.
     */
    private String logo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHolder_name() {
        return holder_name;
    }

    public void setHolder_name(String holder_name) {
        this.holder_name = holder_name;
    }

    public String getHolder_number() {
        return holder_number;
    }

    public void setHolder_number(String holder_number) {
        this.holder_number = holder_number;
    }

    public String getIbn() {
        return ibn;
    }

    public void setIbn(String ibn) {
        this.ibn = ibn;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
