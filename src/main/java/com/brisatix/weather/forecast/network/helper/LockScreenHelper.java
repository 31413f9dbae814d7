/*
 * A lazily created, unsynchronized singleton with no state of its own. isEnabled asks the system
 * whether ServiceLockScreen is running, and enable starts that service; nothing here stops it.
 */
package com.brisatix.weather.forecast.network.helper;

import android.content.Context;
import android.content.Intent;

import com.brisatix.weather.forecast.network.service.ServiceLockScreen;

// The lock screen is on while its keeper service runs.
public class LockScreenHelper {
    private static LockScreenHelper instance;

    public static LockScreenHelper getInstance() {
        if (instance == null)
            instance = new LockScreenHelper();
        return instance;
    }

    public boolean isEnabled(Context context) {
        return WeatherUtils.isServiceRunning(context, ServiceLockScreen.class);
    }

    public void enable(Context context) {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }
}
