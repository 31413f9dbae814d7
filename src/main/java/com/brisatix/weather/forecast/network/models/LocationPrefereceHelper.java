package com.brisatix.weather.forecast.network.models;

import android.content.Context;

import com.brisatix.weather.forecast.network.database.PreferenceHelper;

// Class manage and store location
public class LocationPrefereceHelper {

    // Set last selected position
    public void setLocationPosition(int pos, Context context) {

            // Stored under the key "POSITION"; getLocationPosition must read the same key.
            PreferenceHelper.saveIntSPR("POSITION", pos, context);
    }

    // Get last selected position
    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
