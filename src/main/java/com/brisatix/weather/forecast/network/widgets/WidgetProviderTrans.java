/*
 * Draws the weather home-screen widget and handles its next, previous and refresh buttons.
 * onUpdate loads the unit and clock preferences into fields, and then updateWidget picks each
 * widget's address through WidgetAddressManager. updateWidget reads cached weather for that
 * address, fills a RemoteViews, and starts WidgetTransService when data is missing or stale.
 * Button taps come back as broadcasts to this same provider, where onReceive reads the action and
 * widget id from extras, changes the saved position or refresh state in WidgetStateStore, and
 * calls WeatherUtils.updateWidgets. The service is started when the first widget is enabled, and
 * it is stopped, with the stored widget state cleared, when the last one is removed.
 */
package com.brisatix.weather.forecast.network.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.brisatix.weather.forecast.network.activities.SettingActivity;
import com.brisatix.weather.forecast.network.helper.DateFormatter;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * The unit and clock fields default to C and 12h and are overwritten by loadPreferences at the
     * start of each onUpdate; updateWidget and buildEmptyViews read them.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "Kmh";
    private int addressCount = 0;
    private WidgetAddressManager addressNavigator;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // A failure to start the service is only logged, so enabling the widget still completes.
        try {
            context.startService(new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // The persisted widget-to-address map is wiped before the service stops, so a widget
            // added later starts with no saved position.
            WidgetStateStore.clearStore(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class))
                context.stopService(new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (addressNavigator == null)
            addressNavigator = new WidgetAddressManager();

        // The position saved by next/previous; a new widget asks for position 1 when
        // KEY_CURRENT_LOCATION is false, otherwise 0. selectAddress clamps it to the list.
        boolean showCustomLocation = !PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        int position = WidgetStateStore.getWidgetPosition(context, appWidgetId);
        Address address = addressNavigator.selectAddress(context, position >= 0 ? position : showCustomLocation ? 1 : 0, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);

        // A null address means the saved address list is empty. The empty layout then replaces the
        // trans layout entirely, and none of the button intents below are attached.
        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
        } else {
            boolean isRefreshing = false;
            String widgetAddress = WeatherUtils.getLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            WeatherEntity weatherEntity = addressNavigator.getWeather(context,
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            String dayFormatStr = DateFormatter.formatCurrentDate(context, "EEE") + " "
                    + DateFormatter.formatCurrentDateLocalized(context);
            // This is the device zone offset in milliseconds, plus the daylight saving amount when
            // now falls in DST. A zone at +1h in summer with one hour of DST gives 3600000 +
            // 3600000 = 7200000.
            int timeZone = TimeZone.getDefault().getRawOffset();

            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                timeZone += TimeZone.getDefault().getDSTSavings();
            }
            String timeFormat24 = DateFormatter.formatCurrentTime(timeZone, "HH:mm");

            views.setTextViewText(R.id.tv_date_time, this.timeFormat.equals("12h")
                    ? DateFormatter.formatCurrentTime(timeZone, "hh:mm a") : timeFormat24);
            views.setTextViewText(R.id.tv_day_widget, dayFormatStr);
            views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

            if (weatherEntity != null) {
                int offset = 0;

                try {
                    // The forecast's offset is read as hours and turned into milliseconds, so
                    // "5.5" gives 5.5 × 3600000 = 19800000. An unparsable value leaves 0.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000l);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // Whatever the forecast offset was, from here on it equals the device offset, so
                // every hour key below is built in device time.
                if (offset != timeZone) {
                    offset = timeZone;
                }
                DateFormatter.formatCurrentTime(offset, "HH:mm");
                if (this.timeFormat.equals("12h")) {
                    DateFormatter.formatCurrentTime(offset, "hh:mm a");
                }
                // Keys in yyMMddHH form match only when two times fall in the same clock hour on
                // the same date. If the currently block belongs to this hour it is drawn directly;
                // otherwise the hourly list is searched.
                String currentHourKey = DateFormatter.formatCurrentTime(offset, "yyMMddHH");
                String weatherHourKey = DateFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000l, offset, "yyMMddHH");

                if (weatherHourKey == null || !currentHourKey.equals(weatherHourKey)) {
                    ArrayList<String> listTime = new ArrayList<>();
                    ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
                    DataHour itemCurrent = null;
                    boolean isContainTime = false;

                    // Stops at the first hourly entry whose key matches now and leaves it in
                    // itemCurrent, skipping null entries. If none match, itemCurrent ends as the
                    // last entry examined, but isContainTime stays false, so that entry is not
                    // drawn.
                    for (int i = 0; i < dataHours.size(); i++) {
                        itemCurrent = dataHours.get(i);
                        if (itemCurrent != null) {
                            String hour = DateFormatter.formatTime(itemCurrent.getTime() * 1000l, offset, "yyMMddHH");

                            if (currentHourKey.equals(hour)) {
                                isContainTime = true;
                                break;
                            }
                        }
                    }

                    // If no hourly entry matches this hour, only the time, day and address are set
                    // here. The weather fields keep their layout values until the refresh below
                    // brings a newer forecast.
                    if (isContainTime) {
                        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                        views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(itemCurrent.getSummary(), context));
                        views.setImageViewResource(R.id.iv_weather_status_widget,
                                WeatherUtils.getWeatherIcon(itemCurrent.getIcon()));
                        if (temperatureUnit.equals("C")) {
                            // Stored temperatures are treated as Fahrenheit. They are shown as-is
                            // for F and passed through fahrenheitToCelsius for C, with
                            // rounding both before and after the conversion.
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(itemCurrent.getTemperature()))));
                            views.setTextViewText(R.id.tv_temperature_type, "°C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(itemCurrent.getTemperature()));
                            views.setTextViewText(R.id.tv_temperature_type, "°F");
                        }

                        views.setImageViewBitmap(R.id.iv_background_widget, null);
                    }

                    // Older than 30 minutes
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                        startRefreshService(context, address);
                    }
                } else {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget,
                            WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" +
                                Math.round(WeatherUtils.fahrenheitToCelsius(
                                        Math.round(weatherEntity.getCurrently().getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "°C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "°F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }
            } else {
                // Without cached weather, a refresh is started only when this address is not
                // already listed in refreshingAddresses. isRefreshing then forces the spinner
                // below, even if the widget has no refresh state recorded.
                if (!WidgetStateStore.refreshingAddresses.contains(widgetAddress)) {
                    startRefreshService(context, address);
                    isRefreshing = true;
                }
                // Placeholders replace every weather field, the address text included, until data
                // arrives.
                views.setTextViewText(R.id.tv_address_widget, "--");
                views.setTextViewText(R.id.tv_summary_widget, "--");
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundForIcon(""));
                views.setTextViewText(R.id.tv_temperature_widget, "");
                views.setTextViewText(R.id.tv_temperature_type, "");
            }
            // Each button gets its own broadcast back to this provider, and createActionIntent
            // keeps the three distinct for each widget.
            PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
            PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

            DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
            // The spinner shows while WidgetStateStore holds a non-empty address for this widget.
            // onReceive sets that address on a refresh tap, and resetWidgetAddress clears it.
            if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if (isRefreshing) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent intent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's settings PendingIntent
            // separate even though every one uses request code 0. Otherwise FLAG_UPDATE_CURRENT
            // would let the last widget drawn overwrite the others' location extra.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.ll_widget, pending);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadPreferences(Context context) {
        // Preferences are stored as strings. Only a value that Boolean.parseBoolean reads as true
        // selects 12h, F or Kmh, so any other value gives 24h, C and Mph.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context))) {
            speedUnit = "Kmh";
        } else {
            speedUnit = "Mph";
        }
    }

    /**
     * Builds the layout for a widget with no saved addresses: the current day and time, formatted
     * by the timeFormat field, and a tap target that opens SettingActivity with this widget's id
     * in the extras.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayFormatStr = DateFormatter.formatCurrentDate(context, "EEE") + " "
                + DateFormatter.formatCurrentDateLocalized(context);
        views.setTextViewText(R.id.tv_day_widget_empty, dayFormatStr);
        if (timeFormat.equals("12h"))
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pending);
        return views;
    }

    /**
     * PendingIntent matching ignores extras, so the action is the button name plus the widget id,
     * as in WIDGET_NEXT12 for widget 12, while the plain name goes in the extra that onReceive
     * compares. Without the suffix, all widgets would share one PendingIntent per request code,
     * and FLAG_UPDATE_CURRENT would rewrite its widget id.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent clickIntent = new Intent(context, getClass());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.putExtra("com.weatherwidget.meteowetherWIDGET_ACTION", action);
        clickIntent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startRefreshService(Context context, Address address) {
        Intent serviceIntent = new Intent(context, WidgetTransService.class);
        // The Address object itself goes in as an extra, which putExtra accepts only because
        // Address is Parcelable or Serializable.
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        context.startService(serviceIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        // Preferences are loaded once before the loop, so every widget in this batch uses the same
        // units.
        loadPreferences(context);
        // Exceptions are logged for each widget, so one failing widget does not stop the others
        // from being drawn.
        for (int appWidgetId : appWidgetIds)
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts to onUpdate, onEnabled
        // and the others. The checks below handle only this provider's own button broadcasts;
        // anything else returns or falls through with an empty action.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = "";
        int appWidgetId = -1;

        if (extras.containsKey("com.weatherwidget.meteowetherWIDGET_ACTION")) {
            action = extras.getString("com.weatherwidget.meteowetherWIDGET_ACTION", "");
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            // Without the extra the id stays -1; with the extra present but not an int, getInt
            // returns 0.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (addressNavigator == null)
                addressNavigator = new WidgetAddressManager();

            if (action.equals("WIDGET_NEXT")) {
                addressNavigator.showNextAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_PREVIOUS")) {
                addressNavigator.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_REFRESH")) {
                // The saved key is taken out of refreshingAddresses and recorded as this widget's
                // refreshing address before the redraw. That way the redraw shows the spinner, and
                // a later draw without data is not blocked from starting its own refresh.
                String addressId = WidgetStateStore.getWidgetAddress(context, appWidgetId);
                if (WidgetStateStore.refreshingAddresses.contains(addressId)) {
                    WidgetStateStore.refreshingAddresses.remove(addressId);
                }
                WidgetStateStore.setWidgetAddress(appWidgetId, addressId);
                WeatherUtils.updateWidgets(context);
                // An empty or unknown key finds no address, so the service is not started,
                // although the redraw above has already run.
                Address address = findAddressByKey(context, addressId);

                if (address != null) {
                    startRefreshService(context, address);
                }
            }
        }
    }

    // The key holds latitude and longitude separated by a comma
    public Address findAddressByKey(Context context, String key) {
        // Compares lat and lng with exact double equality against each saved address and returns
        // the first hit, so a key of "10.5,20.25" matches only an address at exactly 10.5 and
        // 20.25. An empty key, a key without a comma or one with non-numeric parts throws while
        // parsing and gives null, and an entry whose geometry throws is skipped.
        Address foundAddress = null;

        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] split = key.split("\\,");
            double lat = Double.parseDouble(split[0]);
            double lng = Double.parseDouble(split[1]);

            for (int i = 0; i < addressList.size(); i++) {
                try {
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat &&
                            addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        foundAddress = addressList.get(i);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return foundAddress;
    }
}
