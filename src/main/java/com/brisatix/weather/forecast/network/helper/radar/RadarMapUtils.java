/*
 * Ties each radar layer to the overlay name the map page loads, and to its title and icon
 * resources. It also holds the map view size in dp that radar URLs are built with. A stored layer
 * key goes back to its layer through fromKey, so a missing or unknown key always falls back to the
 * temperature layer. getRadarTitle builds on that fallback.
 */
package com.brisatix.weather.forecast.network.helper.radar;

import android.content.Context;

import com.weatherwidget.meteowether.R;

public class RadarMapUtils {
    // Size of the map view in dp, updated by RadarActivity.
    public static int mapWidthDp = 360;
    /**
     * Both sizes are mutable statics, so the last value written is the one every later URL uses.
     */
    public static int mapHeightDp = 560;

    // Radar layers; toString() is the key stored by PreferenceHelper.setRadarType.
    public enum RadarKey {
        /**
         * Each constant holds the overlay passed to the map page, then the title string, then the
         * normal and the selected icon.
         */
        TEMPERATURE("temp", R.string.radar_type_temperature, R.drawable.ic_radar_type_temperature, R.drawable.ic_radar_type_temperature_active),
        WIND("wind", R.string.radar_type_wind, R.drawable.ic_radar_type_wind, R.drawable.ic_radar_type_wind_active),
        RAIN("rain", R.string.radar_type_rain, R.drawable.ic_radar_type_rain, R.drawable.ic_radar_type_rain_active),
        CLOUDS("clouds", R.string.radar_type_clouds, R.drawable.ic_radar_type_clouds, R.drawable.ic_radar_type_clouds_active),
        PRESSURE("pressure", R.string.radar_type_pressure, R.drawable.ic_radar_type_pressure, R.drawable.ic_radar_type_pressure_active),
        WAVES("waves", R.string.radar_type_waves, R.drawable.ic_radar_type_waves, R.drawable.ic_radar_type_waves_active);

        /**
         * The overlay is sent in the map URL; it is not the stored key, which is the constant's
         * name.
         */
        public final String overlay;
        public final int title, icon, iconActive;

        RadarKey(String overlay, int title, int icon, int iconActive) {
            this.overlay = overlay;
            this.title = title;
            this.icon = icon;
            this.iconActive = iconActive;
        }

        // The layer of a stored key; TEMPERATURE for "" or an unknown key.
        public static RadarKey fromKey(String key) {
            // toString() is not overridden, so it returns the constant's name. For example,
            // fromKey("WIND") gives WIND, but fromKey("wind") gives TEMPERATURE, because keys are
            // matched against names and never against overlays.
            for (RadarKey radarKey : values()) {
                if (radarKey.toString().equals(key))
                    return radarKey;
            }
            // Reached for null too, since equals(null) is false for every constant.
            return TEMPERATURE;
        }
    }

    /**
     * The title of an unknown or null key is the temperature title, because fromKey falls back to
     * TEMPERATURE.
     */
    public static String getRadarTitle(Context context, String typeKey) {
        return context.getString(RadarKey.fromKey(typeKey).title);
    }
}
