/*
 * Plain mutable holder for one data package: id, name, discount, price, validity, operator and
 * type, each with a getter and setter. Nothing is checked, so unset Strings read as null and unset
 * numbers as 0.
 */
package com.cylarix.userapp.model;

/** A data package (drive or regular) as /loadPackages lists it. */
public class DriveModel {
    private int id;
    private String name;
    /**
     * discount and price are ints, so fractional amounts cannot be stored; this class sets no rule
     * between the two.
     */
    private int discount;
    private int price;
    private String validity;
    private String operator;
    private String type;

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

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
