/*
 * Holds a latitude and longitude pair in degrees. Both values are fixed when the object is built,
 * because only getters follow.
 */
package com.brisatix.weather.forecast.network.models.location;

import java.io.Serializable;

// Coordinates of an address (geocode JSON "location": {"lat", "lng"})
public class Location implements Serializable {
    private double lat;
    private double lng;

    /**
     * Takes latitude first, so swapping the arguments silently moves the point.
     */
    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
