package com.brisatix.weather.forecast.network.network;

import android.os.Handler;
import android.util.Log;

import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.utility.DebugLog;

/**
 * Loading weather on online
 */
public class WeatherLoader {

    private Handler handler; // handler
    private Handler hourlyHandler; // handler for hourly requests
    private RequestListener listener; // response listener
    private RequestType weatherType = RequestType.WEATHER_REQUEST; // type of request
    private RequestType hourlyWeatherType = RequestType.WEATHER_REQUEST_HOURLY; // type of request
    /**
     * The 10-second timeout reports failure only while this flag is true; the response callback
     * clears it.
     */
    private boolean requesting = false; // if request is being performed
    private boolean requestingHourly = false; // if request is being performed - hourly
    private String responseTag = ""; // tag for request
    private final String requestTag = "GET_WEATHER_DATA" + hashCode(); // Volley tag of this loader

    public WeatherLoader(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Overrides only the plain request type; hourly requests always use WEATHER_REQUEST_HOURLY.
     */
    public WeatherLoader(RequestType weatherType, RequestListener listener) {
        this.listener = listener;
        this.weatherType = weatherType;
    }

    // Sets the tag for request.
    public void setResponseTag(String responseTag) {
        this.responseTag = responseTag;
    }

    // Model requests in progress
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /// Download the weather and a description for identifying latitude, longitude,
    // lastUpdate - update time
    public void fetchWeather(double latitude, double longitude, long lastUpdate) {
        DebugLog.loge("getWeatherData");


        // 900000 ms is 15 minutes. A lastUpdate of 0 or less always requests; a newer update
        // reports -101 with an empty message instead.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < 900000L) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdate, "HH:mm:ss"));

            if (listener != null)
                listener.onFailure(weatherType, -101, "");

            return;
        }


        requestWeather(latitude,longitude);
    }

    /// Load weather and description for identifying latitude, longitude,
    // lastUpdate - update time
    public void fetchWeatherHourly(double latitude, double longitude, long lastUpdate) {
        // 1800000 ms is 30 minutes. A lastUpdate of 0 or less always requests; a newer update
        // reports -101 instead.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < 1800000L) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdate, "HH:mm:ss"));

            if (listener != null)
                listener.onFailure(weatherType, -101, "");

            return;
        }


        requestWeather(latitude,longitude);
    }

    // Cancels a pending weather request after the timeout
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag + weatherType.toString());
                if (listener != null) {
                    listener.onFailure(weatherType, -101, responseTag);
                }
            }
        }
    };

    // Cancels a pending hourly weather request after the timeout
    Runnable hourlyTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (requestingHourly) {
                requestingHourly = false;
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag + hourlyWeatherType.toString());
                if (listener != null) {
                    listener.onFailure(hourlyWeatherType, -101, "");
                }
            }
        }
    };

    // Load weather  (hourly)
    public void loadHourlyWeather(double latitude, double longitude, final long timestamp) {
        // Only one hourly request at a time; a second call fails at once with -101 instead of
        // waiting.
        if (requestingHourly) {
            if (listener != null) {
                listener.onFailure(hourlyWeatherType, -101, "");
            }
            return;
        }
        // Set before sending; the callback clears it on every outcome, and so does the timeout.
        requestingHourly = true;

        // Tag is this loader's tag plus the enum name, so loaders never cancel each other's requests.
        new VolleyRequester().requestGet(UrlBuilder.buildHourlyForecastUrl(latitude, longitude, timestamp), requestTag + hourlyWeatherType.toString(), true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                requestingHourly = false;
                // Process response
                if (success) {
                    // String.valueOf never returns null; a null response becomes "null" and fails
                    // the content check below.
                    String rawData = String.valueOf(response);
                    // A body counts as a forecast only if it contains both "timezone" and
                    // "hourly"; otherwise -101 is reported.
                    if (rawData != null && !rawData.isEmpty() && rawData.contains("timezone") && rawData.contains("hourly")) {
                        if (listener != null) {
                            // The key passed back is the timestamp as text, e.g. 1500000000
                            // becomes "1500000000".
                            listener.onSuccess(hourlyWeatherType, rawData, timestamp + "");
                        }
                        return;
                    }
                }
                if (listener != null)
                    listener.onFailure(hourlyWeatherType, -101, "");
            }
        });

        // new Handler() binds to the calling thread's Looper, so the first call must come from a
        // thread that has one.
        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        // Removing first leaves a single pending timeout; each new request restarts the 10-second
        // window.
        hourlyHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyHandler.postDelayed(hourlyTimeoutRunnable, 10000);
    }

    private void requestWeather(double latitude, double longitude) {
        if (requestingHourly) { // fails while an hourly request is pending
            if (listener != null) {
                listener.onFailure(weatherType, -101, "");
            }
            return;
        }
        requesting = true;

        new VolleyRequester().requestGet(UrlBuilder.buildForecastUrl(latitude, longitude), requestTag + weatherType.toString(), true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                // Cleared before the checks so a failed or malformed response also releases the
                // flag.
                requesting = false;
                // Request processing
                if (success) {
                    String rawData = String.valueOf(response);
                    if (rawData != null && !rawData.isEmpty() && rawData.contains("timezone") && rawData.contains("hourly")) {
                        if (listener != null) {
                            // Success and failure hand back responseTag from setResponseTag,
                            // letting callers tell requests apart.
                            listener.onSuccess(weatherType, rawData, responseTag);
                        }
                        return;
                    }
                }
                if (listener != null)
                    listener.onFailure(weatherType, -101, responseTag);

            }
        });

        if (handler == null) {
            handler = new Handler();
        }
        // Removing first leaves a single pending timeout; each request restarts the 10-second
        // window.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000);
    }
}
