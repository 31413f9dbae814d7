/*
 * Keeps places and city lists for the weather data layer. savePlace and loadPlace share one
 * preference entry. That entry holds a JSON object keyed by "latitude,longitude" text, with each
 * place stored as its Gson serialization. initLocalCities picks an asset by country name and hands
 * its text to insertLocalCities. insertLocalCities, like insertFamousCities, splits records on
 * "[dev]" and fields on ";" and then passes the parsed list to the database module. Errors are
 * logged and swallowed rather than thrown.
 */
package com.brisatix.weather.forecast.network.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.models.FamousCity;
import com.brisatix.weather.forecast.network.models.GeoPlace;
import com.brisatix.weather.forecast.network.models.LocalCity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityStore {

    /**
     * Runs on the serial executor, one save after another so none overwrites another's place, and
     * returns at once, so a loadPlace called right after may not find the place yet.
     */
    public static void savePlace(final Context context, final GeoPlace pl) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String res = SharedPreference.getString(context, "GEO_PLACES", "{}");
                JSONObject jsPlaces;
                try {
                    jsPlaces = new JSONObject(res);
                    StringBuilder sb = new StringBuilder();
                    // The key is the fields' own text joined by a comma; a place at 21.03 and
                    // 105.85 is stored under "21.03,105.85".
                    sb.append(pl.latitude).append(",").append(pl.longitude); //latitude,longitude
                    // An existing key is left untouched, so the first place saved for a coordinate
                    // pair wins and later saves for it are ignored.
                    if (!jsPlaces.has(sb.toString().trim())) {
                        Gson gson = new Gson();
                        JSONObject jsPl = new JSONObject(gson.toJson(pl));
                        DebugLog.loge("Save Place:\n" + jsPl.toString());
                        jsPlaces.put(sb.toString().trim(), jsPl);
                        SharedPreference.setString(context, "GEO_PLACES", jsPlaces.toString());
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns null when the key is absent or the stored JSON can't be read. The lat and lon
     * strings must match, character for character, the text savePlace appended from the place's
     * fields; for example "21.0" and "21" are different keys.
     */
    public static GeoPlace loadPlace(Context context, String lat, String lon) {
        StringBuilder sb = new StringBuilder();
        String res = SharedPreference.getString(context, "GEO_PLACES", "{}");
        sb.append(lat).append(",").append(lon); //latitude,longitude
        JSONObject jsPlaces;
        try {
            jsPlaces = new JSONObject(res);
            if (jsPlaces.has(sb.toString().trim())) {
                JSONObject jsPl = jsPlaces.getJSONObject(sb.toString().trim());
                Type foundType = new TypeToken<GeoPlace>() {
                }.getType();
                Gson gson = new Gson();
                GeoPlace pl = gson.fromJson(String.valueOf(jsPl), foundType);
                DebugLog.loge("Get Place:\n" + jsPl);
                return pl;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * init local cities data and save to database
     *
     * @param context
     * @param country
     */
    public static void initLocalCities(Context context, String country) {
        try {
            if (context == null || country == null || country.isEmpty())
                return;
            // Only a country found in CountryList, compared ignoring case, is loaded; any other
            // name does nothing.
            for (int i = 0; i < CountryList.countryNames.length; i++) {
                if (CountryList.countryNames[i].equalsIgnoreCase(country)) {
                    List<LocalCity> cities = ApplicationModules.getInstance().getLocalCities(context);
                    // A non-empty local city table means the import already ran, so this returns
                    // without reading the asset; the import only happens while the stored list is
                    // empty.
                    if (cities != null && !cities.isEmpty()) {
                        return;
                    }
                    // The caller's country string, in its own case, names the asset, whose text
                    // must be in the "[dev]" and ";" format that insertLocalCities parses.
                    insertLocalCities(context, WeatherUtils.loadJsonFromAsset(context, country));
                    break;
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * insert famous city
     *
     * @param context
     * @param data
     */
    public static void insertFamousCities(Context context, String data) {
        try {
            DebugLog.logd("insertFamousCities: \n" + data);
            if (context == null || data == null || data.isEmpty())
                return;
            // Records are separated by the literal text "[dev]"; the brackets are escaped because
            // split takes a regular expression.
            String[] lines = data.split("\\[dev\\]");

            List<FamousCity> cities = new ArrayList<>();
            for (int idx = 0; idx < lines.length; idx++) {
                try {
                    // Field 0 is ignored, 1 is the country, 2 the city, 3 the latitude and 4 the
                    // longitude, each with double quotes stripped. For example
                    // x;"France";"Paris";"48.85";"2.35" gives address "Paris, France", lat 48.85
                    // and lon 2.35.
                    String[] infos = lines[idx].split("\\;");
                    String country = infos[1];
                    country = country.replaceAll("\"", "");

                    String city = infos[2];
                    city = city.replaceAll("\"", "");

                    String address = city + ", " + country;

                    String latitude = infos[3];
                    String longitude = infos[4];

                    latitude = latitude.replaceAll("\"", "");
                    longitude = longitude.replaceAll("\"", "");

                    double lat = Double.parseDouble(latitude);
                    double lon = Double.parseDouble(longitude);

                    //just make name cite as name country;
                    if (city.equals(country)) {
                        address = country;
                    }
                    FamousCity lc = new FamousCity();
                    lc.address_name = address;
                    lc.search_name = WeatherUtils.toSearchName(address);
                    lc.city_name = city;
                    lc.country_name = country;
                    lc.latitude = lat;
                    lc.longitude = lon;
                    cities.add(lc);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    DebugLog.loge(e);
                }
            }
            // The whole parsed list goes to the database in one call, even when every record
            // failed and it is empty.
            ApplicationModules.getInstance().insertFamousCity(context, cities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * insert local cities
     *
     * @param context
     * @param data
     */
    public static void insertLocalCities(Context context, String data) {
        try {
            if (context == null || data == null || data.isEmpty())
                return;
            // Uses the same record format as insertFamousCities, but keeps "city, country" as the
            // address even when both names are the same.
            String[] lines = data.split("\\[dev\\]");

            List<LocalCity> cities = new ArrayList<>();
            for (int idx = 0; idx < lines.length; idx++) {
                try {
                    String[] infos = lines[idx].split("\\;");
                    String country = infos[1];
                    country = country.replaceAll("\"", "");

                    String city = infos[2];
                    city = city.replaceAll("\"", "");

                    String address = city + ", " + country;

                    String latitude = infos[3];
                    String longitude = infos[4];

                    latitude = latitude.replaceAll("\"", "");
                    longitude = longitude.replaceAll("\"", "");

                    double lat = Double.parseDouble(latitude);
                    double lon = Double.parseDouble(longitude);

                    LocalCity lc = new LocalCity();
                    lc.address_name = address;
                    lc.search_name = WeatherUtils.toSearchName(address);
                    lc.city_name = city;
                    lc.country_name = country;
                    lc.latitude = lat;
                    lc.longitude = lon;
                    cities.add(lc);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    DebugLog.loge(e);
                }
            }
            ApplicationModules.getInstance().insertLocalCities(context, cities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
