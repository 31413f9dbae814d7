/*
 * Static helpers used across the app. They cover Base64 coding for the proxy, Gson parsing, unit
 * conversions, drawables looked up by forecast icon name, date formatting, device checks (network,
 * location, overlay permission, services, packages), the keyboard and dialogs, and refreshing the
 * widgets and the ongoing notification. The only shared state is progressDialog, one app-wide
 * progress dialog. showProgressDialog opens it at most once; hideProgressDialog closes it and
 * clears the field.
 */
package com.brisatix.weather.forecast.network.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.service.LockScreen;
import com.brisatix.weather.forecast.network.service.NotificationService;
import com.brisatix.weather.forecast.network.widgets.WidgetProviderTrans;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.weatherwidget.meteowether.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherUtils {
    /**
     * Sixteen compass points, clockwise from north and 22.5° apart, indexed by getWindDirection.
     */
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /**
     * Stays set until hideProgressDialog clears it.
     */
    private static MaterialDialog progressDialog;

    // Weather cache key, also the radar's ADDRESS_ID.
    public static String getLocationKey(double lat, double lng) {
        // The key uses the double's string form, so 10 gives "10.0". For example, 48.85 and 2.35
        // give "48.85,2.35".
        return String.valueOf(lat) + "," + String.valueOf(lng);
    }

    // Proxy protocol: the request text as one URL-safe Base64 token.
    public static String encodeParams(String params) {
        try {
            // URL_SAFE uses '-' and '_' instead of '+' and '/', NO_WRAP adds no line breaks, and
            // NO_PADDING drops the trailing '='. A null params throws inside the try and yields
            // "".
            return Base64.encodeToString(params.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    // The proxy answers in Base64; null when the body is missing or not Base64.
    public static String decodeResponse(String response) {
        if (response == null)
            return null;
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which the catch turns
            // into null.
            return new String(Base64.decode(response, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String encodeUrl(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            // A null text throws inside the try, so the null itself is returned.
            return text;
        }
    }

    public static WeatherEntity parseWeather(String json) {
        try {
            // Malformed JSON gives null instead of throwing.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static double fahrenheitToCelsius(double f) {
        // Works in double arithmetic: 212 °F gives (212 − 32) × 5 / 9 = 100 °C.
        return (f - 32) * 5 / 9;
    }

    public static double celsiusToFahrenheit(double c) {
        // 100 °C gives 100 × 9 / 5 + 32 = 212 °F.
        return c * 9 / 5 + 32;
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    public static double convertInchToMm(double inch) {
        // 0.1 inch gives 2.54 mm.
        return inch * 25.4;
    }

    public static double mphToKmh(double mph) {
        // 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    public static double mphToMetersPerSecond(double mph) {
        // 10 mph gives 4.4704 m/s.
        return mph * 0.44704;
    }

    public static String convertPressureToMmHg(double hPa) {
        // Rounded to a whole number: 1013.25 hPa × 0.750062 ≈ 760.0003, so the result is "760".
        return String.valueOf(Math.round(hPa * 0.750062));
    }

    // The separate speed and pressure unit settings (off: km/h and hPa); no screen here sets them.
    public static boolean isSpeedInMetersPerSecond(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_SPEED_MPS", context);
    }

    public static boolean isPressureInMmHg(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_PRESSURE_MMHG", context);
    }

    // The server sends the summary in English and the app has no translation table.
    public static String getLocalizedSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    public static String getWindDirection(double bearing, Context context) {
        // First maps the bearing into 0–360, negatives included, then picks the nearest of the 16
        // points; the final % 16 wraps values near 360 back to north. A bearing of 350 gives 350 /
        // 22.5 ≈ 15.56, which rounds to 16 and wraps to 0, "N". A bearing of −45 becomes 315,
        // giving 14, "NW".
        int index = (int) Math.round((((bearing % 360) + 360) % 360) / 22.5) % 16;
        return COMPASS[index];
    }

    // Drawable for a forecast.io icon name.
    public static int getWeatherIcon(String icon) {
        // A null name and an unknown name both get the default icon.
        if (icon == null)
            return R.drawable.ic_weather_default;
        switch (icon) {
            case "clear-day": return R.drawable.ic_weather_clear_day;
            case "clear-night": return R.drawable.ic_weather_clear_night;
            case "rain": return R.drawable.ic_weather_rain;
            case "snow": return R.drawable.ic_weather_snow;
            case "sleet": return R.drawable.ic_weather_sleet;
            case "wind": return R.drawable.ic_weather_wind;
            case "fog": return R.drawable.ic_weather_fog;
            case "cloudy": return R.drawable.ic_weather_cloudy;
            case "partly-cloudy-day": return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night": return R.drawable.ic_weather_partly_cloudy_night;
            default: return R.drawable.ic_weather_default;
        }
    }

    public static int getBackgroundForIcon(String icon) {
        // bg1 is the fallback for null and unknown names alike.
        if (icon == null)
            return R.drawable.bg1;
        switch (icon) {
            case "clear-day": return R.drawable.bg_weather_clear_day;
            case "clear-night": return R.drawable.bg_weather_clear_night;
            case "rain": return R.drawable.bg_weather_rain;
            case "snow": return R.drawable.bg_weather_snow;
            case "sleet": return R.drawable.bg_weather_sleet;
            case "wind": return R.drawable.bg_weather_wind;
            case "fog": return R.drawable.bg_weather_fog;
            case "cloudy": return R.drawable.bg_weather_cloudy;
            case "partly-cloudy-day": return R.drawable.bg_weather_partly_cloudy_day;
            case "partly-cloudy-night": return R.drawable.bg_weather_partly_cloudy_night;
            default: return R.drawable.bg1;
        }
    }

    public static void loadBackground(Activity activity, int resId, ImageView imageView) {
        imageView.setImageResource(resId);
    }

    public static String formatTime(long timeMs, String pattern) {
        // timeMs is in milliseconds, and the result is formatted in the device's time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }

    // Week day and date of a forecast day (time in seconds) in the location's time zone.
    public static String formatDayLabel(long timeSec, String timeZoneId, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd/MM", Locale.getDefault());
        // A null zone keeps the device zone. An ID Java does not recognise gives GMT.
        if (timeZoneId != null)
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        // Converts seconds to milliseconds for Date.
        return format.format(new Date(timeSec * 1000L));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Requires an active network that is connected, not just connecting. It does not check
        // that the internet is actually reachable.
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being on is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void showKeyboard(Activity activity, boolean show) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back to the decor view when nothing has focus, because hiding the keyboard needs a
        // window token.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (show)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M the overlay permission is granted at install, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // The activity receives the user's return from the settings screen in onActivityResult
            // with request code 1102.
            activity.startActivityForResult(intent, 1102);
        }
    }

    public static MaterialDialog createLoadingDialog(Activity activity) {
        // Builds an indeterminate dialog that cannot be cancelled, without showing it. It is not
        // stored in progressDialog.
        return new MaterialDialog.Builder(activity).content(R.string.alert_loading_data)
                .progress(true, 0).cancelable(false).build();
    }

    public static void showProgressDialog(Context context, String message) {
        // A second call while the dialog is showing keeps the first message.
        if (progressDialog != null && progressDialog.isShowing())
            return;
        progressDialog = new MaterialDialog.Builder(context).content(message).progress(true, 0).cancelable(false).show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Cleared even when the dialog was not showing, so the next show always builds a fresh
        // one.
        progressDialog = null;
    }

    // Sizes a dialog's content view in percent of the screen; a negative percent wraps content.
    public static void resizeDialogView(Context context, View view, int widthPercent, int heightPercent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Uses integer arithmetic: 90 percent of a 1080-pixel width gives 1080 × 90 / 100 = 972.
        params.width = widthPercent < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : DisplayUtils.getScreenWidth(context) * widthPercent / 100;
        params.height = heightPercent < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : DisplayUtils.getScreenHeight(context) * heightPercent / 100;
        view.setLayoutParams(params);
    }

    public static void addFragment(FragmentManager manager, String tag, Fragment fragment, int containerId) {
        // commit schedules the transaction instead of running it at once. On the platform,
        // committing after state is saved throws IllegalStateException.
        manager.beginTransaction().add(containerId, fragment, tag).commit();
    }

    // Redraws every home-screen widget.
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProviderTrans.class));
        // Calls the provider's onUpdate directly in this process instead of sending a broadcast.
        // When no widget is placed, it does nothing.
        if (ids != null && ids.length > 0)
            new WidgetProviderTrans().onUpdate(context, manager, ids);
    }

    // The weather or the address list behind the widgets and the ongoing notification changed.
    public static void notifyWeatherChanged(Context context) {
        updateWidgets(context);
        // The notification service is started only when KEY_NOTIFICATION_ONGOING is on, and that
        // flag reads false until it is saved.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context))
            context.startService(new Intent(context, NotificationService.class));
    }

    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    // False once the app has been disabled in the system settings.
    public static boolean isAppEnabled(Context context) {
        int state = context.getPackageManager().getApplicationEnabledSetting(context.getPackageName());
        // Both the default state and the explicitly enabled state count as enabled.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    public static void hideLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name. From Android O the system lists only the calling app's own
        // services.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }

    // Lower case, accents removed: the form city names are searched by.
    public static String toSearchName(String name) {
        if (name == null)
            return "";
        // NFD splits an accented letter into a base letter plus a mark, and \p{M} strips the
        // marks, so "Évry " becomes "evry". Locale.US keeps the lower-casing the same whatever the
        // device language.
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US).trim();
    }

    // Reads an asset as UTF-8 text; null when it is missing.
    public static String loadJsonFromAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the asset in 8 KB chunks until read returns −1.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            // The collected bytes are decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
