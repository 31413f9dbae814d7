/*
 * Callback run for each registered listener when the time format changes.
 */
package com.brisatix.weather.forecast.network.weather.listener.timeformat;

// Told by FeedbackConfig.TimeFormat when the 12/24-hour setting changes
public interface TimeFormatListener {
    void onTimeFormatChanged();
}
