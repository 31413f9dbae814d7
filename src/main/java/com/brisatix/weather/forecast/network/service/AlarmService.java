/*
 * Handles each alarm intent that carries an HOUR_OF_DAY extra, and shows a weather notification
 * for the current or first saved location when the clock is within the first minutes of that hour.
 * fetchWeather picks the address and loads cached weather into the weather field. It then either
 * shows that data or starts a WeatherLoader request, whose onSuccess or onFailure updates the
 * field and calls showNotification. The fields weather, address and formattedAddress carry state
 * between these steps. Notifications are posted under the fixed id 1100, so each post replaces the
 * previous one.
 */
package com.brisatix.weather.forecast.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.MainActivity;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.Currently;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.WeatherLoader;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, RequestListener {

    private WeatherEntity weather;
    private Address address = new Address();
    private String formattedAddress;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // Example: with HOUR_OF_DAY 7, a run at 07:05 fetches weather, while a run at 07:06 or
            // 08:00 does nothing.
            int hourOfDay = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int minutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + hourOfDay);
            DebugLog.loge("currentMinutes: " + minutes);

            // Only notify within the first minutes of the scheduled hour
            if (hour == hourOfDay && minutes <= 5) {
                fetchWeather();
            }
        }
    }

    private void showNotification() {
        // Tapping the notification opens MainActivity and clears any activities above an existing
        // instance.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no weather loaded nothing is posted, and any earlier notification stays as it was.
        if (weather != null) {
            Currently currently = weather.getCurrently();
            String temperature = "";
            // The stored temperature is treated as Fahrenheit. The Celsius text is built first and
            // is replaced by the °F text only when the preference string parses as true, so a
            // missing preference keeps Celsius.
            temperature = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C ("
                    + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if (isFahrenheit) {
                temperature = Math.round(currently.getTemperature()) + "°F ("
                        + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }
            int weatherIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentIntent(
                            PendingIntent.getActivity(this, 0, mainIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress).setContentText(temperature)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(weatherIcon).build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This is the same id that fetchWeather cancels when there is no address.
            notificationManager.notify(1100, notification);
        }
    }

    private void fetchWeather() {
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new TypeToken<Address>() {
        }.getType();
        // address is reset before the lookup, so a value from an earlier intent is never reused.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    addressType, this);
        } else if (Preference.getAddressList(this) != null) {
            if (Preference.getAddressList(this).size() != 0) {
                address = Preference.getAddressList(this).get(0);
            }
        }
        // With no address at all, any notification already shown is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // An address without geometry or location neither cancels nor posts anything.
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Example for the check below: data updated 10 minutes earlier gives 600000 ms, which
            // is under 900000, so it is posted as is. Data that is 20 minutes old, or missing,
            // goes to the network.
            weather = ApplicationModules.getInstance().getWeatherData(this, lat, lng);
            // Cached data younger than 15 minutes (900000L ms) is shown at once; older data only
            // without a network or when the fetch fails, else onSuccess shows the new data (one
            // notification either way).
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                DebugLog.loge("\n" + "Use data in DB - Data updated: "
                        + UtilsLib.getDateTime(
                        weather.getUpdatedTime(),
                        "dd-MM-yyyy HH:mm:ss"));
                showNotification();
            } else {
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // The result comes back through onSuccess or onFailure with type
                    // NOTIFI_WEATHER.
                    new WeatherLoader(RequestType.NOTIFI_WEATHER, this).fetchWeather(lat, lng, 0);
                } else {
                    showNotification();
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            // If parsing fails, weather is null, so nothing is posted and nothing is saved. A
            // parsed result is posted before it is stamped and saved.
            weather = WeatherUtils.parseWeather(response);
            showNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                }
                if (address != null) {
                    // fetchWeather starts this request only after it has checked that address has
                    // a geometry and a location, which these calls read.
                    String savedLat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String savedLong = String.valueOf(address.getGeometry().getLocation().getLng());

                    ApplicationModules.getInstance().saveWeatherData(this, savedLat,
                            savedLong, weather);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onFailure(RequestType type, int code, String data) {
        // On a failed request, the weather loaded from the cache in fetchWeather is posted if
        // there is one, even if it is older than 15 minutes.
        showNotification();
    }
}
