/*
 * Holds a minimum and maximum integer temperature, which the only constructor sets together, in
 * public fields for direct reads.
 */
package com.brisatix.weather.forecast.network.models.radar;

/**
 * Radar model
 */
public class RadarModel {
    public int minTemperature; // min temperature
    public int maxTemperature; // max temperature
    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
