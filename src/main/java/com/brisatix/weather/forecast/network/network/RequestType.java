/*
 * Lists the request kinds that loaders pass back through RequestListener, so one listener can tell
 * responses apart.
 */
package com.brisatix.weather.forecast.network.network;

// Types of requests
public enum RequestType {
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER
}
