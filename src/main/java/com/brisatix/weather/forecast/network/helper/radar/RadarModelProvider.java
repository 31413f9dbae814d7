/*
 * Builds the fixed temperature legend for the radar as a list of consecutive ranges, made fresh on
 * each call.
 */
package com.brisatix.weather.forecast.network.helper.radar;

import com.brisatix.weather.forecast.network.models.radar.RadarModel;

import java.util.ArrayList;
import java.util.List;

public class RadarModelProvider {
    // Temperature legend in °C: 30 bands of 3 degrees from -40 to 50, coldest first.
    public static List<RadarModel> getRadarModels() {
        List<RadarModel> models = new ArrayList<>();
        // min takes the values -40, -37, …, 47, so the last band is 47 to 50. Each band's max
        // equals the next band's min, which leaves no gaps.
        for (int min = -40; min < 50; min += 3) {
            models.add(new RadarModel(min, min + 3));
        }
        return models;
    }
}
