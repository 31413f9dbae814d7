/*
 * Builds request URLs for the location lookup, geocoding and forecasts. buildIpFindUrl addresses
 * the lookup service directly. Every other builder assembles a query of version, a numeric type,
 * app_id and an inner request URL, encodes it with WeatherUtils.encodeParams and appends it as the
 * single param value to the proxy address. The type numbers are 1 for the key lookup, 4 for both
 * geocode forms, 2 for the forecast and 5 for the hourly forecast. Each proxied builder logs the
 * unencoded query before returning.
 */
package com.brisatix.weather.forecast.network.network;

import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Build urls request data weather
 */

public class UrlBuilder {
    // Server addresses; the system properties point them elsewhere (e.g. a local test server)
    private static String proxyUrl() {
        // The property is read on every call, so a change to it affects every URL built
        // afterwards.
        return System.getProperty("weather.proxy.url", "https://api.weatherproxy.example/api.php");
    }

    // ipfind.co
    public static String buildIpFindUrl(String authKey) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(System.getProperty("weather.ipfind.url", "https://ipfind.co/me"));
        stringBuilder.append("?auth=");
        stringBuilder.append(authKey);
        return stringBuilder.toString();
    }

    // Request for the ipfind.co API key
    public static String buildIpLookupUrl() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=");
        stringBuilder.append("1");
        stringBuilder.append("&");
        stringBuilder.append("type=");
        stringBuilder.append("1");
        stringBuilder.append("&");
        stringBuilder.append("app_id=");
        stringBuilder.append("YOUR_APP_ID");
        stringBuilder.append("&");
        stringBuilder.append("request=");
        // This builder takes no arguments and its inner request is fixed, so every call returns
        // the same URL.
        stringBuilder.append("https://ipfind.co/me" + "?auth=TOH_KEY");
        // The whole query, including the inner URL, is encoded as one value and sent after param=.
        String encode = WeatherUtils.encodeParams(stringBuilder.toString());
        DebugLog.loge("URL: " + stringBuilder.toString());
        // The result has the form proxy?param=encoded, with any surrounding whitespace trimmed.
        return (proxyUrl() + "?" + "param=" + encode).trim();
    }

    public static String buildGeocodeUrl(double lat, double lon) {
        // US symbols, so the digits are ASCII whatever the device's language
        DecimalFormat decimalFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
        String slat = decimalFormat.format(lat).replaceAll("\\,", ".");
        String slon = decimalFormat.format(lon).replaceAll("\\,", ".");
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=");
        stringBuilder.append("1");
        stringBuilder.append("&");
        stringBuilder.append("type=");
        stringBuilder.append("4");
        stringBuilder.append("&");
        stringBuilder.append("app_id=");
        stringBuilder.append("YOUR_APP_ID");
        stringBuilder.append("&");
        stringBuilder.append("request=");
        // Coordinates are rounded to at most four decimals: 40.71284 and -74.006 give
        // "latlng=40.7128,-74.006", and 0.0001 gives "0.0001", never an exponent form.
        stringBuilder.append("https://maps.googleapis.com/maps/api/geocode/json" + "?" + "latlng=" + slat + "," + slon + ("&key=" + "TOH_KEY") + "");
        String encode = WeatherUtils.encodeParams(stringBuilder.toString());
        DebugLog.loge("URL: " + stringBuilder.toString());
        return (proxyUrl() + "?" + "param=" + encode).trim();
    }

    /**
     * Geocodes free text. The address first goes through WeatherUtils.encodeUrl inside the inner
     * URL, and then encodeParams encodes the whole query again.
     */
    public static String buildAddressUrl(String address) {


        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=");
        stringBuilder.append("1");
        stringBuilder.append("&");
        stringBuilder.append("type=");
        stringBuilder.append("4");
        stringBuilder.append("&");
        stringBuilder.append("app_id=");
        stringBuilder.append("YOUR_APP_ID");
        stringBuilder.append("&");
        stringBuilder.append("request=");
        stringBuilder.append("https://maps.googleapis.com/maps/api/geocode/json" + "?" + "address=" + WeatherUtils.encodeUrl(address) + "&key=" + "TOH_KEY");
        String encode = WeatherUtils.encodeParams(stringBuilder.toString());
        DebugLog.loge("URL: " + stringBuilder.toString());
        return (proxyUrl() + "?" + "param=" + encode).trim();
    }

    // Forecast
    public static String buildForecastUrl(double lat, double lon) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String slat = decimalFormat.format(lat).replaceAll("\\,", ".");
        String slon = decimalFormat.format(lon).replaceAll("\\,", ".");
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=");
        stringBuilder.append("1");
        stringBuilder.append("&");
        stringBuilder.append("type=");
        stringBuilder.append("2");
        stringBuilder.append("&");
        stringBuilder.append("app_id=");
        stringBuilder.append("YOUR_APP_ID");
        stringBuilder.append("&");
        stringBuilder.append("request=");
        // The coordinates are appended with Java's default double-to-string conversion. For
        // example, 40.7128 and -74.006 give 40.7128,-74.006, while a small value such as 0.0001
        // appears as 1.0E-4.
        stringBuilder.append("https://api.forecast.io/forecast/" + "TOH_KEY" + "/" + lat + "," + lon);
        String encode = WeatherUtils.encodeParams(stringBuilder.toString());
        DebugLog.loge("URL: " + stringBuilder.toString());
        return (proxyUrl() + "?" + "param=" + encode).trim();
    }

    // Hourly Forecast
    public static String buildHourlyForecastUrl(double lat, double lon, long utc) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=");
        stringBuilder.append("1");
        stringBuilder.append("&");
        stringBuilder.append("type=");
        stringBuilder.append("5");
        stringBuilder.append("&");
        stringBuilder.append("app_id=");
        stringBuilder.append("YOUR_APP_ID");
        stringBuilder.append("&");
        stringBuilder.append("request=");
        // Appends lat, lon and utc exactly as given. For example, 40.7, -74.0 and 1500000000 give
        // 40.7,-74.0,1500000000 in the inner URL.
        stringBuilder.append("https://api.forecast.io/forecast/" + "TOH_KEY" + "/" + lat + "," + lon + "," + utc + "");
        String encode = WeatherUtils.encodeParams(stringBuilder.toString());
        DebugLog.loge("URL: " + stringBuilder.toString());
        return (proxyUrl() + "?" + "param=" + encode).trim();
    }
}
