/*
 * Holds app-wide settings and ad slots as mutable statics. It also has three refreshers that fan
 * out unit and time-format changes to registered screens. Each refresher keeps its own static
 * Registry: screens register, then any caller runs notifyChanged, and every listener registered at
 * that moment is called in registration order. The lists hold strong references, so a screen stays
 * reachable until it unregisters.
 */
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
    /**
     * Both options start at their own constant and can be reassigned to switch the adapter mode.
     */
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

    // The listeners of one refresher; each is told from a copy, so it may unregister meanwhile
    private static class Registry<T> {
        /**
         * Plain list order is the notification order.
         */
        private final List<T> listeners = new ArrayList<>();

        void register(T listener) {
            // A listener already present, by equals, is not added again, so a second register call
            // does not make a second notification.
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        List<T> copy() {
            // Iterating over a snapshot lets a listener unregister during notifyChanged without a
            // ConcurrentModificationException.
            return new ArrayList<>(listeners);
        }
    }

    public static class TemperatureRefresher {
        private static final Registry<DistanceUnitListener> registry = new Registry<>();

        public static void register(DistanceUnitListener listener) {
            registry.register(listener);
        }

        public static void unregister(DistanceUnitListener listener) {
            // Removes one match by equals; a listener that was never registered leaves the list
            // unchanged.
            registry.listeners.remove(listener);
        }

        public static void notifyChanged() {
            // A listener registered here gets only onTemperatureUnitChanged, even though
            // DistanceUnitListener also declares the distance callback.
            for (DistanceUnitListener listener : registry.copy()) listener.onTemperatureUnitChanged();
        }
    }

    public static class DistanceRefresher {
        private static final Registry<DistanceUnitListener> registry = new Registry<>();

        public static void register(DistanceUnitListener listener) {
            registry.register(listener);
        }

        public static void unregister(DistanceUnitListener listener) {
            registry.listeners.remove(listener);
        }

        public static void notifyChanged() {
            // Separate from the temperature registry, so a screen wanting both changes must
            // register with both refreshers.
            for (DistanceUnitListener listener : registry.copy()) listener.onDistanceUnitChanged();
        }
    }

    public static class TimeFormat {
        private static final Registry<TimeFormatListener> registry = new Registry<>();

        public static void register(TimeFormatListener listener) {
            registry.register(listener);
        }

        public static void unregister(TimeFormatListener listener) {
            registry.listeners.remove(listener);
        }

        public static void notifyChanged() {
            // Calls onTimeFormatChanged on every listener registered at the time of the call.
            for (TimeFormatListener listener : registry.copy()) listener.onTimeFormatChanged();
        }
    }
}
