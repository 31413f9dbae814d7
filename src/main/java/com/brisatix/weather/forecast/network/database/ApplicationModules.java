/*
 * A lazily created singleton for the weather and city caches, plus static accessors for addresses.
 * Everything is stored as Gson JSON through PreferenceHelper, so each read returns a newly built
 * object and each save rewrites the whole key. Weather lives under "WEATHER_" + key and hourly
 * data under "HOURLY_WEATHER_" + key. The lat/lng overloads build that key as lat + "," + lng. The
 * city lists only grow: an insert reads the stored list, appends to it and saves it back.
 */
package com.brisatix.weather.forecast.network.database;

import android.content.Context;

import com.brisatix.weather.forecast.network.models.FamousCity;
import com.brisatix.weather.forecast.network.models.LocalCity;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's data in PreferenceHelper's store: the address list every screen shows, the weather
 * cache (keyed lat + "," + lng, and by time for a day's hours) and the city lists for search.
 */
public class ApplicationModules {
    private static ApplicationModules instance;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    // The located place (KEY_OBJECT_ADDRESS), null until one is saved
    public static Address getCurrentAddress(Context context) {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    /**
     * With KEY_CURRENT_LOCATION on, the current place comes first (an entry without geometry until
     * it is located); then the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address();
            }
            // The flag is set on every read, so the entry is marked as current whether or not the
            // stored copy carries it.
            current.isCurrentAddress = true;
            list.add(current);
        }
        // When the current place is included it is at index 0, which shifts the saved places by
        // one against Preference.getAddressList. A place at index 2 here is at index 1 in
        // Preference, the index removeDataBase expects.
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    public WeatherEntity getWeatherData(Context context, Object lat, Object lng) {
        // The key comes from the objects' string forms, so the types must match between save and
        // read. A Double 10.5 gives "10.5,…" but a String "10.50" gives "10.50,…", and those are
        // different entries.
        return getWeatherData(context, lat + "," + lng);
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        // Returns null when nothing was saved under the key or its JSON cannot be read as a
        // WeatherEntity.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("WEATHER_" + key, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, Object lat, Object lng, WeatherEntity entity) {
        saveWeatherData(context, lat + "," + lng, entity);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity entity) {
        PreferenceHelper.saveObjectSPR(entity, "WEATHER_" + key, context);
    }

    // A day's hours, keyed by the place's lat + "," + lng and the day's time in s
    public WeatherEntity getHourlyWeatherData(Context context, String key) {
        // Uses a separate prefix, so a place's hourly data never overwrites its main forecast.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("HOURLY_WEATHER_" + key, WeatherEntity.class, context);
    }

    public void saveHourlyWeatherData(Context context, String key, WeatherEntity entity) {
        PreferenceHelper.saveObjectSPR(entity, "HOURLY_WEATHER_" + key, context);
    }

    @SuppressWarnings("unchecked")
    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> cities = (List<FamousCity>) PreferenceHelper.getObjectSPR("KEY_FAMOUS_CITIES",
                new TypeToken<ArrayList<FamousCity>>() {
                }.getType(), context);
        // A missing or unreadable list comes back as a new empty list, so callers can add to it
        // directly.
        return cities == null ? new ArrayList<FamousCity>() : cities;
    }

    public void insertFamousCity(Context context, List<FamousCity> cities) {
        List<FamousCity> all = getFamousCities(context);
        // Duplicates are not filtered: inserting the same cities twice stores each of them twice.
        all.addAll(cities);
        PreferenceHelper.saveObjectSPR(all, "KEY_FAMOUS_CITIES", context);
    }

    @SuppressWarnings("unchecked")
    public List<LocalCity> getLocalCities(Context context) {
        List<LocalCity> cities = (List<LocalCity>) PreferenceHelper.getObjectSPR("KEY_LOCAL_CITIES",
                new TypeToken<ArrayList<LocalCity>>() {
                }.getType(), context);
        return cities == null ? new ArrayList<LocalCity>() : cities;
    }

    public void insertLocalCities(Context context, List<LocalCity> cities) {
        List<LocalCity> all = getLocalCities(context);
        all.addAll(cities);
        PreferenceHelper.saveObjectSPR(all, "KEY_LOCAL_CITIES", context);
    }
}
