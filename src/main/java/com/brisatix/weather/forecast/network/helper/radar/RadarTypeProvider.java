/*
 * Lists one selectable radar layer for each RadarKey, in declaration order, with its localised
 * title and both icons, for the layer picker.
 */
package com.brisatix.weather.forecast.network.helper.radar;

import android.content.Context;

import com.brisatix.weather.forecast.network.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeProvider {
    // One entry per layer, the default layer first.
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (RadarMapUtils.RadarKey key : RadarMapUtils.RadarKey.values()) {
            // The key is the constant's name, which is the same string fromKey matches, so a
            // chosen entry always maps back to its own layer.
            types.add(new RadarType(context.getString(key.title), key.toString(), key.icon, key.iconActive));
        }
        return types;
    }
}
