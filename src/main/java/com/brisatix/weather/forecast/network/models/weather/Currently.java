/*
 * Holds the present conditions, adding a text summary and two temperatures to the shared data
 * point fields.
 */
package com.brisatix.weather.forecast.network.models.weather;

// forecast.io "currently": temperatures in F
public class Currently extends DataPoint {
    private String summary;
    private double temperature;
    /**
     * This is the felt temperature, in the same unit as temperature.
     */
    private double apparentTemperature;

    public String getSummary() {
        return summary;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }
}
