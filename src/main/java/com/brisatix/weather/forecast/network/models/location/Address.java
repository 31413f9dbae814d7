/*
 * Serializable address record holding a formatted address, a Geometry, country and city strings,
 * an id and two flags. Most of its state is private behind getters and setters, but country, city
 * and isCurrentAddress are public fields.
 */
package com.brisatix.weather.forecast.network.models.location;

import java.io.Serializable;

// Class address information
public class Address implements Serializable {
    private int id;
    private boolean isAdView = false;
    private String formatted_address;
    public boolean isCurrentAddress = false;
    private Geometry geometry;
    public String country = "";
    public String city = "";

    public Address(){

    }

    /**
     * Sets only the address text and the ad flag, so geometry stays null and id stays zero until
     * their setters run.
     */
    public Address(String address, boolean isAdView) {
        this.formatted_address = address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
