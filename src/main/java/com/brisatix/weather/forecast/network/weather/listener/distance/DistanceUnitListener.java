/*
 * Callback for unit changes: the temperature refresher calls only the first method, and the
 * distance refresher only the second.
 */
package com.brisatix.weather.forecast.network.weather.listener.distance;

// Unit listener: told by FeedbackConfig.TemperatureRefresher and DistanceRefresher
public interface DistanceUnitListener {
    void onTemperatureUnitChanged();

    void onDistanceUnitChanged();
}
