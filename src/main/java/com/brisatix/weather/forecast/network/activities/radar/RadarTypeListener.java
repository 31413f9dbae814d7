/*
 * Single callback reporting a chosen radar type; RadarView extends it, so RadarActivity receives
 * it.
 */
package com.brisatix.weather.forecast.network.activities.radar;

import com.brisatix.weather.forecast.network.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeChanged(RadarType radarType);
}
