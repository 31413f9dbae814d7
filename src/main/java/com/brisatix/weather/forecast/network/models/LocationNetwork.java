/*
 * Holds the city, country and coordinates of the device's network location.
 */
package com.brisatix.weather.forecast.network.models;

import java.io.Serializable;

// Place of the device's IP address, as ipfind answers it
public class LocationNetwork implements Serializable {
    /**
     * No constructor or setter assigns these fields, so an unfilled coordinate reads 0.0 and an
     * unfilled name reads null.
     */
    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
