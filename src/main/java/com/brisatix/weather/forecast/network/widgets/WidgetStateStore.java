/*
 * Holds the per-widget state shared by the provider and the address manager. The chosen address
 * and list position are persisted as one JSON object in SharedPreference under a single key,
 * shaped like {"12":{"address_id":"k","address_position":2}}. Every save reads, changes and
 * rewrites that whole object. Refresh state lives only in static in-memory collections, so it
 * lasts only as long as the process.
 */
package com.brisatix.weather.forecast.network.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    private static Map<String, Bitmap> widgetBitmapCache = new HashMap<>();
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    /**
     * Public and read directly by the provider: an address key listed here stops updateWidget from
     * starting another refresh for that address until a refresh tap removes it.
     */
    public static List<String> refreshingAddresses = new ArrayList<>();

    public static boolean isWidgetRefreshing(int widgetId) {
        // A widget counts as refreshing when its recorded address is non-empty. resetWidgetAddress
        // sets the address to an empty string rather than removing the entry, so the same check
        // turns false.
        return widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty();
    }

    public static void resetWidgetAddress(String addressId) {
        // Every widget with this address is cleared: its refresh has ended.
        for (Integer key : widgetAddressIds.keySet()) {
            if (widgetAddressIds.get(key).equals(addressId)) {
                widgetAddressIds.put(key, "");
            }
        }
    }

    public static void setWidgetAddress(int widgetId, String addressId) {
        widgetAddressIds.put(widgetId, addressId);
    }

    public static void clearStore(Context context) {
        try {
            SharedPreference.setString(context, "com.weatherwidget.meteowether.WIDGET_APP_IDS", "");
            widgetBitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) { }
    }

    /**
     * Adds or replaces this widget's entry and leaves other widgets' entries intact. Any parsing
     * or write error is swallowed, which leaves the stored JSON as it was.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int position) {
        try {
            String widgetPref = SharedPreference.getString(context, "com.weatherwidget.meteowether.WIDGET_APP_IDS", "");
            if (widgetPref.isEmpty())
                widgetPref = "{}";
            JSONObject jsonObject = new JSONObject(widgetPref);
            JSONObject json = new JSONObject();
            json.put("address_id", addressId);
            json.put("address_position", position);
            jsonObject.put(String.valueOf(widgetId), json);
            SharedPreference.setString(context, "com.weatherwidget.meteowether.WIDGET_APP_IDS", jsonObject.toString());
        } catch (Exception e) { }
    }

    public static String getWidgetAddress(Context context, int widgetId) {
        String addressId = "";
        try {
            String widgetPref = SharedPreference.getString(context, "com.weatherwidget.meteowether.WIDGET_APP_IDS", "");
            if (widgetPref.isEmpty())
                widgetPref = "{}";
            JSONObject jsonObject = new JSONObject(widgetPref);
            JSONObject json = jsonObject.getJSONObject(String.valueOf(widgetId));
            addressId = json.getString("address_id");
        } catch (Exception e) { DebugLog.loge(e);}
        return addressId;
    }

    public static int getWidgetPosition(Context context, int widgetId) {
        // Stays -1 when nothing is stored, when the widget id has no entry, or when the JSON fails
        // to parse; updateWidget and the next and previous steps treat -1 as no saved position.
        int position = -1;
        try {
            String widgetPref = SharedPreference.getString(context, "com.weatherwidget.meteowether.WIDGET_APP_IDS", "");
            if (widgetPref.isEmpty())
                widgetPref = "{}";
            JSONObject jsonObject = new JSONObject(widgetPref);
            JSONObject json = jsonObject.getJSONObject(String.valueOf(widgetId));
            position = json.getInt("address_position");
        } catch (Exception e) {
        }
        return position;
    }
}
