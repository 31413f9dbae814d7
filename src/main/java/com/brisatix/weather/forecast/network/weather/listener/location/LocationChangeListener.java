/*
 * Callback telling a screen that the weather data for a location changed.
 */
package com.brisatix.weather.forecast.network.weather.listener.location;

// The weather shown for a location changed
public interface LocationChangeListener {
    void onWeatherDataChanged();
}
