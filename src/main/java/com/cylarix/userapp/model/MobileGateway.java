/*
 * Plain mutable holder for one mobile gateway: id, name, number, sending type and logo, each with
 * a getter and setter. No value is checked, so unset Strings read as null and the id as 0.
 */
package com.cylarix.userapp.model;

/** A mobile gateway that takes deposits, as /mobileGateways lists it. */
public class MobileGateway {
    private int id;
    private String name;
    private String number;
    private String sending_type;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSending_type() {
        return sending_type;
    }

    public void setSending_type(String sending_type) {
        this.sending_type = sending_type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
