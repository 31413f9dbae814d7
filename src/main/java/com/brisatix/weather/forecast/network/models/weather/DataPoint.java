/*
 * Holds the weather values that current, hourly and daily points share, read back through getters
 * only.
 */
package com.brisatix.weather.forecast.network.models.weather;

import java.io.Serializable;

// The fields forecast.io's data points share: time in s, speeds in mph, precipitation in in/h,
// pressure in hPa, humidity, cloud cover and probability 0..1
public class DataPoint implements Serializable {
    /**
     * Unix seconds; for example, 1000 here means 1000000 ms.
     */
    private long time;
    /**
     * The icon is a condition key string, not a drawable id.
     */
    private String icon;
    private double dewPoint;
    /**
     * A fraction, so 0.65 means 65%; the same scale applies to cloudCover and precipProbability.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * The direction the wind comes from, in whole degrees.
     */
    private int windBearing;
    private double cloudCover;
    /**
     * Intensity is a rate, while precipProbability is a chance; the two are not interchangeable.
     */
    private double precipIntensity;
    private double precipProbability;
    /**
     * Stored as a whole number, so fractional UV values are not kept.
     */
    private int uvIndex;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public int getUvIndex() {
        return uvIndex;
    }
}
