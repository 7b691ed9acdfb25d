/*
 * Mutable pair of a service name and its logo, each with a getter and setter; both start as null.
 */
package com.cylarix.userapp.model;

/** A mobile-banking service on the dashboard grid. */
public class MBankingModel {
    private String name;
    private String logo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
