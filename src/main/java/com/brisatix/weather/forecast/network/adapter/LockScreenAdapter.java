/*
 * Builds a two-page lock screen pager from one weather snapshot, hosted by a service. Page 0 holds
 * a live clock, current conditions, an hourly strip, an unlock bar and a settings dialog. Page 1
 * holds detailed current values with hourly and daily lists. The constructor computes a UTC offset
 * once, registers with three FeedbackConfig refreshers and starts a minute tick receiver; the
 * owner must call unregisterTimeReceiver to drop that receiver. Unit-change callbacks call
 * notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, both pages are inflated
 * and bound again with freshly read preferences.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.network.helper.DateFormatter;
import com.brisatix.weather.forecast.network.helper.NotificationChecker;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.weather.Currently;
import com.brisatix.weather.forecast.network.models.weather.DataDay;
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.service.AlarmService;
import com.brisatix.weather.forecast.network.service.ServiceLockScreen;
import com.brisatix.weather.forecast.network.weather.DailyClickListener;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.brisatix.weather.forecast.network.weather.HourlyClickListener;
import com.brisatix.weather.forecast.network.weather.UnlockBar;
import com.brisatix.weather.forecast.network.weather.UnlockController;
import com.brisatix.weather.forecast.network.weather.listener.distance.DistanceUnitListener;
import com.brisatix.weather.forecast.network.weather.listener.location.LocationChangeListener;
import com.brisatix.weather.forecast.network.weather.listener.timeformat.TimeFormatListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Acts both as the pager's adapter and as the listener these refreshers call back. Each page is
 * bound once from the `weather` snapshot and the preferences read at that moment, so any change
 * reaches the screen only through a rebuild or through updateTime.
 */
public class LockScreenAdapter extends PagerAdapter implements TimeFormatListener, LocationChangeListener, DistanceUnitListener, DailyClickListener {
    /**
     * May be null, in which case only the controls are wired and no weather values are shown.
     * Nothing in this class replaces it after construction, so every rebuild shows the same
     * snapshot.
     */
    private WeatherEntity weather;
    private String title;
    /**
     * Offset from UTC in milliseconds, fixed in the constructor. It formats sunrise and sunset and
     * is handed to each hourly list adapter. The live clock in updateTime does not use it.
     */
    private int timeOffset = 0;
    private Context context;
    /**
     * These point at the clock views of the most recently bound home page and stay null until page
     * 0 is first bound, so updateTime does nothing before then. A rebuild overwrites them with the
     * new page's views.
     */
    private TextView timeView;
    private TextView ampmView;
    /**
     * Consulted both when the settings dialog opens and again when the daily toggle changes, so a
     * change to the notification setting between the two is honoured.
     */
    private NotificationChecker notificationChecker;

    private HourlyClickListener clickListener;
    private LockScreenCallback callback;
    /**
     * Receives the unlock event from the unlock bar and is asked to stop pager interception while
     * the bar is touched.
     */
    private UnlockController unlockHandler;
    /**
     * Kept only so onItemTouch can block the pager from treating a gesture as a page swipe.
     */
    private ViewPager pager;

    /**
     * `context` must be a Service because the receiver registered here and the settings dialog
     * both use it. The three refreshers are registered here exactly once, while destroyItem
     * unregisters them every time a page is removed.
     */
    public LockScreenAdapter(Service context, WeatherEntity weather, String title, HourlyClickListener clickListener
            , LockScreenCallback callback, UnlockController unlockHandler, NotificationChecker notificationChecker
            , ViewPager pager) {
        this.context = context;
        this.weather = weather;
        this.clickListener = clickListener;
        this.callback = callback;
        this.unlockHandler = unlockHandler;
        this.title = title;

        FeedbackConfig.TemperatureRefresher.register(this);
        FeedbackConfig.DistanceRefresher.register(this);
        FeedbackConfig.TimeFormat.register(this);
        this.notificationChecker = notificationChecker;
        this.pager = pager;
        // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered
        // in code like this one. It stays registered until unregisterTimeReceiver runs.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Records whether the weather's own offset was usable, so the device offset below is
        // applied only as a fallback.
        boolean offsetParsed = false;
        if (weather != null) {
            try {
                // The offset is in hours and may be fractional. For example, "5.5" becomes 5.5 *
                // 3,600,000 = 19,800,000 ms. If the text can't be parsed, the block below gives
                // the device's offset.
                timeOffset = (int) (Float.parseFloat(weather.getOffset())
                        * 60 * 60 * 1000);
                offsetParsed = true;
            } catch (NumberFormatException e) {

            }
        }

        // getRawOffset leaves out daylight saving time, so the DST amount is added when the
        // current instant falls inside it.
        int utilOffset = TimeZone.getDefault().getRawOffset();
        boolean isDst = TimeZone.getDefault().inDaylightTime(
                Calendar.getInstance().getTime());

        if (isDst) {
            utilOffset += TimeZone.getDefault().getDSTSavings();
        }
        // Only without a parsed weather offset does timeOffset take the device zone's current
        // offset. For example, UTC+1 observing one hour of DST gives 3,600,000 + 3,600,000 =
        // 7,200,000 ms.
        if (!offsetParsed) {
            timeOffset = utilOffset;
        }
    }

    /**
     * Every exception is caught and logged, so calling this twice, or after the receiver was
     * already dropped, does no more than write a log entry.
     */
    public void unregisterTimeReceiver() {
        try {

            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

    }


    @Override
    public int getCount() {
        // Fixed at two, matching the two cases handled in instantiateItem.
        return 2;
    }

    public void onPause() {
    }

    public void onResume() {

    }

    public void onStop() {

    }

    /**
     * Called back by the hourly list adapter, which receives this adapter. It sets the
     * disallow-intercept flag on the pager and its ancestors, so the current gesture is not taken
     * over as a page swipe. The framework clears the flag when the gesture ends.
     */
    @Override
    public void onItemTouch(View view, int position) {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returned as is for any position other than 0 or 1. In that case it is never added to the
        // container.
        View view = new View(context);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflating with a null root means the layout params on the layout's root element
                // are not applied until the view is added to the container.
                view = layoutInflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;
                container.addView(view, 0);
                // Each page gets its own holder, so the two pages never share view references or
                // the settings dialog.
                bindHomePage(view, new LockScreenViews());

                break;
            case 1:

                view = layoutInflater.inflate(R.layout.fragment_lock_screen_home, null);

                assert view != null;
                container.addView(view, 1);
                // The view returned below serves as the page key, which isViewFromObject compares
                // by identity.
                bindDetailsPage(view, new LockScreenViews());

                break;

            default:
                break;
        }

        return view;

    }

    /**
     * Does nothing when weather is null, which leaves the inflated details layout unfilled. Unlike
     * bindHomePage, this method catches nothing, so any exception while binding reaches
     * instantiateItem.
     */
    private void bindDetailsPage(View view, LockScreenViews viewHolder) {
        if (weather != null) {
            // The three preferences are stored as strings. Boolean.parseBoolean yields true only
            // for "true" in any case, and false for null or any other text. Temperatures arrive in
            // Fahrenheit and are shown unchanged only when tempFormat is true.
            final boolean tempFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            // When true, precipitation and wind are converted from inches and miles per hour to
            // metric units. When false, they are shown as delivered.
            final boolean distanceFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context));
            final boolean timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            viewHolder.adsBannerLayout = (LinearLayout) view.findViewById(R.id.ll_ads_banner_lock_screen);
            viewHolder.nativeAdTopLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            viewHolder.nativeAdBottomLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);

            //details tab
            viewHolder.detailTemperature = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            viewHolder.detailTemperatureUnit = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            viewHolder.detailTempMax = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            viewHolder.detailTempMin = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            viewHolder.detailWindBearing = (TextView) view.findViewById(R.id.tv_wind_details);
            viewHolder.detailWindSpeed = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            viewHolder.detailSummary = (TextView) view.findViewById(R.id.tv_summary_details);
            viewHolder.detailPrecipIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);

            viewHolder.dailyList = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            viewHolder.hourlyList = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);

            viewHolder.locationName = (TextView) view.findViewById(R.id.tv_name_lock);
            viewHolder.humidityView = (TextView) view.findViewById(R.id.tvHumidityLock);
            viewHolder.precipitationView = (TextView) view.findViewById(R.id.tvPrecipitationLock);
            viewHolder.windChillView = (TextView) view.findViewById(R.id.tvWindChillLock);
            viewHolder.sunriseView = (TextView) view.findViewById(R.id.tvSunriseLock);
            viewHolder.dewPointView = (TextView) view.findViewById(R.id.tvDewPointLock);
            viewHolder.cloudCoverView = (TextView) view.findViewById(R.id.tvCloudCoverLock);
            viewHolder.pressureView = (TextView) view.findViewById(R.id.tvPressureLock);
            viewHolder.sunsetView = (TextView) view.findViewById(R.id.tvSunsetLock);
            viewHolder.weatherIcon = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
            viewHolder.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            viewHolder.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

            Currently currently = weather.getCurrently();

            ArrayList<DataDay> arrayListDaily = weather.getDaily().getData();
            ArrayList<DataHour> arrayListHourly = weather.getHourly().getData();
            // The first daily entry is treated as today's and must exist. An empty daily list
            // throws IndexOutOfBoundsException here.
            DataDay datadaily = weather.getDaily().getData().get(0);
            String timeZone = weather.getTimezone();

            viewHolder.locationName.setText(title);
            viewHolder.locationName.setSelected(true);
            // Share and rate both report true to the same listener, so the tapped view passed
            // along is the only thing that tells them apart.
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(view, true);
                }
            });
            viewHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(view, true);
                }
            });
            // Cloud cover and humidity arrive as fractions. For example, 0.634 * 100 = 63.4, which
            // rounds to 63 and shows as "63 %".
            viewHolder.cloudCoverView.setText((Math.round(currently.getCloudCover() * 100.0) + " %"));
            viewHolder.detailPrecipIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            viewHolder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            viewHolder.humidityView.setText((Math.round(currently.getHumidity() * 100.0) + " %"));

            // The pressure value is taken as hPa and is converted only when the mmHg preference is
            // set.
            if (WeatherUtils.isPressureInMmHg(context))
                viewHolder.pressureView.setText(WeatherUtils.convertPressureToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            else
                viewHolder.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));

            viewHolder.dewPointView.setText(Math.round(currently.getDewPoint()) + "");
            viewHolder.detailSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            viewHolder.detailWindBearing.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            // Sunrise and sunset are in seconds, and multiplying by 1000L makes the result long.
            // For example, 1,600,000,000 s * 1000 = 1.6e12 ms, far beyond the int limit of
            // 2,147,483,647. The 12-hour preference chooses between the "HH:mm" and "hh:mm a"
            // patterns.
            if (!timeFormat) {
                viewHolder.sunriseView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                viewHolder.sunsetView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                viewHolder.sunriseView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                viewHolder.sunsetView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            if (distanceFormat) {
                // "#.######" keeps up to six decimals and drops trailing zeros. For example,
                // 2.540000 prints as "2.54" and 3.0 prints as "3".
                DecimalFormat decimalFormat = new DecimalFormat("#.######");
                viewHolder.precipitationView.setText(decimalFormat.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + ' ' + context.getString(R.string.mm_str));
                // In metric mode, wind is shown either in m/s or in km/h, depending on a separate
                // speed preference.
                if (WeatherUtils.isSpeedInMetersPerSecond(context)) {
                    viewHolder.detailWindSpeed.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                } else {
                    viewHolder.detailWindSpeed.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                }
            } else {
                // The raw double is joined as is, so zero precipitation reads "0.0 in".
                viewHolder.precipitationView.setText(currently.getPrecipIntensity() + " in");
                viewHolder.detailWindSpeed.setText(Math.round(currently.getWindSpeed()) + " mi/h");
            }

            if (tempFormat) {
                viewHolder.windChillView.setText(Math.round(currently.getApparentTemperature()) + "");
                viewHolder.detailTemperatureUnit.setText("f");
                viewHolder.detailTemperature.setText(Math.round(currently.getTemperature()) + "");
                viewHolder.detailTempMin.setText(Math.round(datadaily.getTemperatureMin()) + "");
                viewHolder.detailTempMax.setText(Math.round(datadaily.getTemperatureMax()) + "");
            } else {
                viewHolder.windChillView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                viewHolder.detailTemperatureUnit.setText("c");
                // A rounded Celsius value from 1 to 9 gets a leading zero. For example, 41 °F
                // gives 5 °C and shows "05". Zero, negative values and values of 10 or more are
                // shown plainly. The non-short-circuit `&` evaluates both comparisons.
                if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))
                    viewHolder.detailTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                else
                    viewHolder.detailTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                viewHolder.detailTempMin.setText(Math.round(WeatherUtils.fahrenheitToCelsius(datadaily.getTemperatureMin())) + "");
                viewHolder.detailTempMax.setText(Math.round(WeatherUtils.fahrenheitToCelsius(datadaily.getTemperatureMax())) + "");
            }

            // The hourly list gets the same offset and format flags as the sunrise and sunset
            // fields, and this adapter as its last argument, which lets it call onItemTouch.
            HourForecastAdapter hourForecastAdapter = new HourForecastAdapter(context, arrayListHourly, timeOffset, tempFormat, timeFormat, null, this);
            LinearLayoutManager linearLayoutHour = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            viewHolder.hourlyList.setLayoutManager(linearLayoutHour);
            viewHolder.hourlyList.setItemAnimator(new DefaultItemAnimator());
            viewHolder.hourlyList.setAdapter(hourForecastAdapter);
            hourForecastAdapter.notifyDataSetChanged();

            // The daily list receives the timezone name rather than the millisecond offset, and
            // receives no listeners.
            DayForecastAdapter dayForecastAdapter = new DayForecastAdapter(context, arrayListDaily, timeZone, tempFormat, null, null);
            LinearLayoutManager layoutManagerDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            viewHolder.dailyList.setLayoutManager(layoutManagerDay);
            viewHolder.dailyList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is switched off so the list does not run its own nested scroll
            // inside the page.
            viewHolder.dailyList.setNestedScrollingEnabled(false);
            // The 600-pixel minimum height is applied only on API 23 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.dailyList.setMinimumHeight(600);
            }

            viewHolder.dailyList.setAdapter(dayForecastAdapter);
            dayForecastAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The clock, controls and unlock bar are wired even when weather is null, and only the weather
     * fields depend on it. Every exception in the body is swallowed, so a missing view or an empty
     * daily list leaves the page partly bound with no log.
     */
    private void bindHomePage(View view, final LockScreenViews viewHolder) {
        try {
            final boolean tempFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            final boolean distanceFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context));
            final boolean timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            viewHolder.nativeAdLeftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);

            viewHolder.summaryView = (TextView) view.findViewById(R.id.tv_summary_lock);
            viewHolder.temperatureUnitView = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            viewHolder.hourView = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            viewHolder.ampmView = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            viewHolder.dateView = (TextView) view.findViewById(R.id.tv_time_day_lock);
            viewHolder.temperatureView = (TextView) view.findViewById(R.id.tv_temperature_lock);
            viewHolder.maxTempView = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            viewHolder.minTempView = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            viewHolder.windSpeedView = (TextView) view.findViewById(R.id.tv_wind_speed);
            viewHolder.thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            viewHolder.hourForecastList = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            viewHolder.settingButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
            viewHolder.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
            viewHolder.addressView = (TextView) view.findViewById(R.id.tv_address_lock);
            viewHolder.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            // Recording these views lets the minute tick receiver and onTimeFormatChanged refresh
            // this page's clock after binding has finished.
            timeView = viewHolder.hourView;
            ampmView = viewHolder.ampmView;

            // The bar is reset before its listener is attached, so a rebuilt page always starts
            // from the locked position.
            viewHolder.unlockBar.reset();
            viewHolder.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockHandler != null) {
                        unlockHandler.onUnlock();
                    }
                }
            });
            // Returning false leaves the event to the bar's own touch handling. This listener only
            // stops the pager from intercepting the drag.
            viewHolder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    unlockHandler.disallowPagerIntercept();
                    return false;
                }
            });
            // The listener is told about the tap first, and then the dialog is shown or reused.
            viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(view, true);
                    showSettingsDialog(viewHolder, view);
                }
            });


            viewHolder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(view, true);
                }
            });


            if (weather != null) {
                Currently currently = weather.getCurrently();
                // As on the details page, index 0 is taken as today, and it supplies the max and
                // min values.
                DataDay datadaily = weather.getDaily().getData().get(0);

                viewHolder.unlockBar.setContentDescription("Gif");
                viewHolder.addressView.setText(title);
                viewHolder.dateView.setText(DateFormatter.formatCurrentDateLocalized(context));

                viewHolder.summaryView.setText((WeatherUtils.getLocalizedSummary(currently.getSummary(), context)));
                viewHolder.thumbnailView.setImageResource((WeatherUtils.getWeatherIcon(currently.getIcon())));
                // Fills the clock right away instead of leaving it blank for up to a minute until
                // the next tick.
                updateTime();
                if (distanceFormat) {
                    if (WeatherUtils.isSpeedInMetersPerSecond(context))
                        viewHolder.windSpeedView.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    else
                        viewHolder.windSpeedView.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));

                } else {
                    viewHolder.windSpeedView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                }

                if (tempFormat) {
                    viewHolder.temperatureView.setText(Math.round(currently.getTemperature()) + "");
                    // The max and min labels come from string resources with the rounded value
                    // appended directly after them.
                    viewHolder.maxTempView.setText(context.getString(R.string.max_temperature) + Math.round(datadaily.getTemperatureMax()));
                    viewHolder.minTempView.setText(context.getString(R.string.min_temperature) + Math.round(datadaily.getTemperatureMin()));
                    viewHolder.temperatureUnitView.setText("f");
                } else {
                    viewHolder.temperatureUnitView.setText("c");
                    if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))
                        viewHolder.temperatureView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    else
                        viewHolder.temperatureView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");

                    viewHolder.maxTempView.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(datadaily.getTemperatureMax())));
                    viewHolder.minTempView.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(datadaily.getTemperatureMin())));
                }
                ArrayList<DataHour> arrayListHourly = weather.getHourly().getData();

                // Uses the same construction as the details page's hourly list, so both strips
                // show the same hours in the same format.
                HourForecastAdapter hourForecastAdapter = new HourForecastAdapter(context, arrayListHourly, timeOffset, tempFormat, timeFormat, null, this);
                LinearLayoutManager linearLayoutHour = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                viewHolder.hourForecastList.setLayoutManager(linearLayoutHour);
                viewHolder.hourForecastList.setItemAnimator(new DefaultItemAnimator());
                viewHolder.hourForecastList.setAdapter(hourForecastAdapter);
                hourForecastAdapter.notifyDataSetChanged();

            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The dialog is built once per page holder and kept. Later taps reuse it, reading the toggle
     * states again and replacing their listeners.
     */
    private void showSettingsDialog(final LockScreenViews viewHolder, View view) {
        if (viewHolder.settingsDialog == null) {
            viewHolder.settingsDialog = new Dialog(context);
            // A transparent window background lets the inflated layout draw its own shape.
            viewHolder.settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_rename, null);
            // requestFeature must run before setContentView adds content, which is why the
            // no-title request comes before the content is set.
            viewHolder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // TYPE_SYSTEM_ALERT is needed because the context is a Service and not an Activity, so
            // the dialog needs a system-level window type to appear.
            viewHolder.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            viewHolder.settingsDialog.setContentView(dialogView);
            viewHolder.settingsDialog.setCancelable(true);

            WeatherUtils.resizeDialogView(context, dialogView, 90, -1);
        }
        ToggleButton lockscreenToogle = (ToggleButton) viewHolder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton dailyNotificationToogle = (ToggleButton) viewHolder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView done = (TextView) viewHolder.settingsDialog.findViewById(R.id.tvDoneLock);
        // The daily flag is stored as the string "true" or "false", while the lock screen flag is
        // stored as a real boolean. The listeners below write each one back in the same form it is
        // read here.
        dailyNotificationToogle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        // On the first display, the states are set before any listener is attached, so setting
        // them starts no service and schedules no alarm.
        lockscreenToogle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // With notifications disabled, the daily toggle ignores taps but still shows the stored
        // state.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToogle.setClickable(true);
        } else {
            dailyNotificationToogle.setClickable(false);
        }
        lockscreenToogle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Starting or stopping the lock screen service and saving the flag happen
                // together, so the stored preference matches the service state chosen here.
                if (isChecked) {
                    startLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);

                }
            }
        });
        dailyNotificationToogle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The notification check is repeated at change time. If notifications are off, a
                // toast is shown and neither the alarms nor the preference change.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Closing the dialog also sends the unlock action broadcast, which reaches whatever
        // receivers are registered for that action string.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, false);
                viewHolder.settingsDialog.dismiss();
                sendUnlockBroadcast();
            }
        });

        viewHolder.settingsDialog.show();
    }

    private void startLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.startService(intent);
    }

    private void stopLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.stopService(intent);
    }

    private void sendUnlockBroadcast() {
        Intent intent = new Intent("com.weatherwidget.meteowether.unlock");
        context.sendBroadcast(intent);
    }

    /**
     * Removes only the given page's view but drops all three refresher registrations, which were
     * made once in the constructor.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager vp = (ViewPager) container;
        View view = (View) object;
        vp.removeView(view);
        FeedbackConfig.TemperatureRefresher.unregister(this);
        FeedbackConfig.DistanceRefresher.unregister(this);
        FeedbackConfig.TimeFormat.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as its key.
        return (view == ((View) object));
    }

    /**
     * Schedules alarms for 06:00, 12:00 and 18:00. Separate request codes are required because
     * PendingIntent matching ignores extras. With one code, the three intents would collapse into
     * a single alarm and only the last hour would survive.
     */
    private void scheduleDailyAlarms() {
        setRepeatingAlarm(111, 6, 0, 0);
        setRepeatingAlarm(112, 12, 0, 0);
        setRepeatingAlarm(113, 18, 0, 0);
    }

    private void setRepeatingAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT lets a repeated schedule reuse the existing PendingIntent for a code
        // while refreshing its HOUR_OF_DAY extra.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the hour, minute and second are changed. If that time has already passed today, the
        // trigger moves to tomorrow, so none fires at once; it then repeats daily.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // For example, at 14:30 the 06:00 and 12:00 alarms are moved to tomorrow, while the 18:00
        // alarm stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // RTC_WAKEUP fires at wall-clock time and wakes the device. INTERVAL_DAY then repeats each
        // alarm every 24 hours.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The intent carries no extra, but it still matches the scheduled ones because matching uses
     * the request code and the intent's target, not its extras.
     */
    private void cancelDailyAlarms() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Only the clock is refreshed. Sunrise, sunset and the hourly lists keep their old format
     * until the pages are rebuilt.
     */
    @Override
    public void onTimeFormatChanged() {
        updateTime();
    }

    // Pages are bound with the units read when they were made: a change makes them again
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void onTemperatureUnitChanged() {
        // Combined with POSITION_NONE, this makes the pager destroy and re-instantiate both pages,
        // which then read the unit preferences again.
        notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onWeatherDataChanged() {
        // The rebuild still binds from the same weather snapshot held by this adapter.
        notifyDataSetChanged();
    }

    /**
     * Formats the device's current time and does not apply timeOffset. In 12-hour mode the time
     * text and the AM/PM marker go to separate views, and in 24-hour mode the marker view is
     * cleared. Exceptions are logged rather than thrown into the tick receiver.
     */
    public void updateTime() {
        if (timeView != null && ampmView != null) {
            try {
                boolean isTwelveHourMode = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (isTwelveHourMode == false) {
                    timeView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    ampmView.setText("");
                } else {
                    String timeText = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeView.setText(timeText);
                    ampmView.setText(amPm);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

        }
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public interface LockScreenCallback {
    }

    /**
     * Holds the views of one page. Only the fields belonging to the page that was bound are set,
     * and the rest stay null.
     */
    private class LockScreenViews {
        LinearLayout nativeAdLeftLayout;
        LinearLayout adsBannerLayout, nativeAdTopLayout, nativeAdBottomLayout;
        TextView windChillView, sunriseView, dewPointView, cloudCoverView, pressureView, sunsetView;
        TextView hourView, ampmView, dateView, temperatureUnitView, temperatureView, maxTempView, minTempView, windSpeedView, addressView, summaryView;
        TextView locationName, humidityView, precipitationView, detailTemperature, detailTemperatureUnit, detailTempMax, detailTempMin, detailWindSpeed, detailWindBearing, detailSummary;
        ImageView detailPrecipIcon, weatherIcon, shareButton, rateButton, thumbnailView, settingButton, cameraButton;
        RecyclerView hourlyList, dailyList, hourForecastList;
        UnlockBar unlockBar;
        /**
         * Created lazily by showSettingsDialog, so it stays null until the settings button on this
         * page is first tapped.
         */
        private Dialog settingsDialog;
    }
}
