/*
 * Mutable holder for one user's id, name, email, phone and profile, filled through setters. The id
 * has a setter but no getter. UserAdapter reads the other four fields and joins profile onto
 * DashboardFragment.icon to load the picture.
 */
package com.cylarix.userapp.model;

/** A sub-user that the account created, as /myUsers lists it. */
public class Users {
    private int id;
    private String name;
    private String email;
    private String phone;
    private String profile;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }
}
