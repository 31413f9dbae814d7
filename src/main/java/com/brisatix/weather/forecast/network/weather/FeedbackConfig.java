package com.brisatix.weather.forecast.network.weather;

import com.brisatix.weather.forecast.network.weather.listener.distance.DistanceUnitListener;
import com.brisatix.weather.forecast.network.weather.listener.timeformat.TimeFormatListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide settings and ad holders, and the refreshers that tell registered screens that a unit or
 * the time format changed.
 */
public class FeedbackConfig {
    public static final String FORECAST_DAILY = "FORECAST_DAILY";
    public static final String FORECAST_HOURLY = "FORECAST_HOURLY";
    public static String dailyAdapterOption = FORECAST_DAILY;
    public static String hourlyAdapterOption = FORECAST_HOURLY;

    public static String appName; // set by BaseApplication
    // A placeholder: the maker's feedback address is not in the code
    public static String feedbackEmail = "feedback@sampleapps.example";

    public static boolean showAdsTwo = true;
    public static boolean showNativeHomePage = true;
    public static AdView nativeHomeAd;
    public static AdView adView;

    // Detail screens opened so far
    public static int screenOpenCount = 0;

    public static class TemperatureRefresher {
        private static final List<DistanceUnitListener> listeners = new ArrayList<>();

        public static void register(DistanceUnitListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public static void unregister(DistanceUnitListener listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            // A copy, so a listener may unregister while being told
            for (DistanceUnitListener listener : new ArrayList<>(listeners)) {
                listener.onTemperatureUnitChanged();
            }
        }
    }

    public static class DistanceRefresher {
        private static final List<DistanceUnitListener> listeners = new ArrayList<>();

        public static void register(DistanceUnitListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public static void unregister(DistanceUnitListener listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (DistanceUnitListener listener : new ArrayList<>(listeners)) {
                listener.onDistanceUnitChanged();
            }
        }
    }

    public static class TimeFormat {
        private static final List<TimeFormatListener> listeners = new ArrayList<>();

        public static void register(TimeFormatListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public static void unregister(TimeFormatListener listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (TimeFormatListener listener : new ArrayList<>(listeners)) {
                listener.onTimeFormatChanged();
            }
        }
    }
}
