/*
 * Callback through which a radar type chosen in the drop menu is reported to its owner.
 */
package com.brisatix.weather.forecast.network.activities.radar.view;

import com.brisatix.weather.forecast.network.models.radar.RadarType;

public interface RadarTypeListener {
	void onTypeSelected (RadarType type);
}
