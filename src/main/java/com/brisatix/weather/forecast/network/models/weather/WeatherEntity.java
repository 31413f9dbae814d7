/*
 * Holds one fetched forecast: the current point, hourly and daily lists, the place's time zone and
 * offset, and two values the app adds after fetching. Only updatedTime and addressFormatted have
 * setters, so everything else stays as it was parsed.
 */
package com.brisatix.weather.forecast.network.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

// A forecast.io (Dark Sky) forecast, US units; updatedTime and addressFormatted are the app's own
public class WeatherEntity implements Serializable {
    private String timezone;
    /**
     * Kept as a string, so it must be parsed before doing time arithmetic; "5.5" means 5 hours 30
     * minutes.
     */
    private String offset; // hours from UTC, e.g. "5.5"
    /**
     * May be null if the answer had no "currently" block; the same goes for hourly and daily.
     */
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Milliseconds, while the data points use seconds, so scale by 1000 when comparing the two.
     */
    private long updatedTime; // ms, when the app fetched it
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Sets the fetch time in ms, which differs from the seconds used by the data points.
     */
    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    /**
     * Stores the place text shown for this forecast; it is not part of the fetched data.
     */
    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    /**
     * This level exists only to match the {"data": [...]} nesting; the list starts empty and is
     * never null unless replaced.
     */
    public static class Hourly implements Serializable {
        private ArrayList<DataHour> data = new ArrayList<>();

        public ArrayList<DataHour> getData() {
            return data;
        }
    }

    /**
     * Mirrors Hourly for the daily block; its list also starts empty.
     */
    public static class Daily implements Serializable {
        private ArrayList<DataDay> data = new ArrayList<>();

        public ArrayList<DataDay> getData() {
            return data;
        }
    }
}
