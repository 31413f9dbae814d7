/*
 * Callback for the lock screen setting being switched on or off, with the source string that did
 * it.
 */
package com.brisatix.weather.forecast.network.weather;

// A setting (the lock screen) was switched; source tells where ("LOCK_HOME", "LOCK_SETTINGS")
public interface SettingsChangeListener {
    void onSettingChanged(boolean enabled, String source);
}
