/*
 * Static slots that the home screen fills and reads: several ad views, the app version, a lock
 * screen flag and one minute-tick callback. Everything stays null or false until assigned.
 */
package com.brisatix.weather.forecast.network.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

// Global state of the home screen: its ads, the app version and the minute-tick receiver
public class AppState {
    public static AdView bannerAd;
    public static AdView fragmentBannerAd;
    public static AdView exitAd;
    public static InterstitialAd giftAd;
    public static String versionName; // set by BaseApplication
    /**
     * Set elsewhere; here it only defaults to false.
     */
    public static boolean lockScreenFromSettings = false;
    /**
     * Holds one callback at a time, so setting it replaces the previous one. Callers must check it
     * for null before use.
     */
    public static TimeUpdater timeUpdater;

    public interface TimeUpdater {
        void onTimeTick();
    }
}
