/*
 * Holds one day of the forecast: sun times and the day's lowest and highest temperatures, on top
 * of the shared data point fields.
 */
package com.brisatix.weather.forecast.network.models.weather;

// forecast.io "daily.data[]" (one day): times in s, temperatures in F
public class DataDay extends DataPoint {
    /**
     * Sun times are Unix seconds, so multiply by 1000 before comparing them with millisecond
     * values such as WeatherEntity's updatedTime.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMin;
    private double temperatureMax;
    /**
     * There is no apparent minimum; only the felt maximum is kept.
     */
    private double apparentTemperatureMax;

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }
}
