/*
 * Serializable bundle of boolean preferences for display formats and notifications; every flag
 * starts false except isDistanceKm, which starts true.
 */
package com.brisatix.weather.forecast.network.models;

import java.io.Serializable;

/**
 * Weather settings
 */

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;

    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
