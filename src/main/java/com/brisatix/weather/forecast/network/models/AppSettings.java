/*
 * Holds the temperature and wind speed units as strings; the empty constructor keeps the defaults
 * "C" and "Kmh".
 */
package com.brisatix.weather.forecast.network.models;

/**
 * Class software settings
 */
public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";
    public AppSettings(){

    }

    public AppSettings(String temperature, String windSpeed){
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }

}
