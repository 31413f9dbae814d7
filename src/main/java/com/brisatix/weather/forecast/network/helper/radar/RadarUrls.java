/*
 * Builds the address of the embeddable weather map for a radar layer and a point. The overlay
 * comes from the stored layer key. The map size comes from RadarMapUtils, and the wind and
 * temperature units come from AppSettings. Set the map size before calling, because it is read at
 * build time.
 */
package com.brisatix.weather.forecast.network.helper.radar;

import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.AppSettings;

// Radar pages: Windy's embeddable map, loaded by URL.
public class RadarUrls {
    public static boolean useHtml = false;

    public static String buildRadarUrl(String radarType, double lat, double lon, AppSettings settings) {
        // An unknown or null type loads the temperature overlay, through fromKey's fallback.
        String overlay = RadarMapUtils.RadarKey.fromKey(radarType).overlay;
        // Only "F", in any case, selects Fahrenheit; null or any other value gives Celsius, since
        // equalsIgnoreCase(null) is false.
        String temperature = "F".equalsIgnoreCase(settings.temperature) ? "°F" : "°C";
        // Wind works the same way: only "Mph", in any case, gives mph, and everything else gives
        // km/h.
        String wind = "Mph".equalsIgnoreCase(settings.windSpeed) ? "mph" : "km/h";
        // The same point is used as map centre and as detail point. Doubles are joined with
        // Double.toString, so 48.85 becomes "48.85". Only the two unit strings, which hold "°" and
        // "/", go through WeatherUtils.encodeUrl.
        return "https://embed.windy.com/embed2.html?lat=" + lat + "&lon=" + lon
                + "&detailLat=" + lat + "&detailLon=" + lon
                + "&width=" + RadarMapUtils.mapWidthDp + "&height=" + RadarMapUtils.mapHeightDp
                + "&zoom=6&level=surface&overlay=" + overlay + "&product=ecmwf&menu=&message=true&marker=true"
                + "&calendar=now&pressure=true&type=map&location=coordinates&detail="
                + "&metricWind=" + WeatherUtils.encodeUrl(wind) + "&metricTemp=" + WeatherUtils.encodeUrl(temperature)
                + "&radarRange=-1";
    }
}
