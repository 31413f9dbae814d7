/*
 * Every read and write goes to the default SharedPreferences. Writes use apply, so they are
 * visible to reads at once and reach disk later. Objects are stored as Gson JSON strings, so
 * getObjectSPR returns a new instance each time, and a caller must save again for a change to
 * persist.
 */
package com.brisatix.weather.forecast.network.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings store: the default SharedPreferences, objects as Gson JSON. Flags are kept
 * as "true"/"false" strings, so a key saved with saveBooleanSPR reads back with getStringKey and
 * one saved with saveStringSPR reads back with getBooleanSPR.
 */
public class PreferenceHelper {
    // Flags a fresh install starts with on: locating the current place, the first-run GPS prompt
    private static final List<String> ON_BY_DEFAULT = Arrays.asList("KEY_CURRENT_LOCATION", "KEY_FIRT_SETTINGS");

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // null when the key was never saved
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        String value = getStringKey(key, context);
        // A flag that was never saved reads as whether it is in ON_BY_DEFAULT: an unsaved
        // "KEY_CURRENT_LOCATION" reads true, and any other unsaved flag reads false. A stored
        // value other than "true" in any case, such as "yes", reads false.
        return value == null ? ON_BY_DEFAULT.contains(key) : Boolean.parseBoolean(value);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static int getIntSPR(String key, Context context) {
        // Reads 0 when unset. Ints are stored as real ints, not strings, so they must not be read
        // with getStringKey.
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // null when the key was never saved or its JSON does not fit the type
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        try {
            // JSON that does not fit the type throws, and the catch turns that into null.
            return json == null ? null : new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // A null object is stored as the JSON "null", which reads back as null.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    // The ipfind key handed out by the proxy; "" until one is saved
    public static String getApiKeyFindLocation(Context context) {
        String key = getStringKey("KEY_API_KEY_FIND_LOCATION", context);
        return key == null ? "" : key;
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        saveStringSPR("KEY_API_KEY_FIND_LOCATION", key, context);
    }

    // The radar layer key last picked; "" until one is picked
    public static String getRadarType(Context context) {
        String type = getStringKey("KEY_RADAR_TYPE", context);
        return type == null ? "" : type;
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }
}
