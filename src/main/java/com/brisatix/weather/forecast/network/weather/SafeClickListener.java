/*
 * A click listener base class that passes at most one click per second to onSafeClick, timed per
 * instance.
 */
package com.brisatix.weather.forecast.network.weather;

import android.os.SystemClock;
import android.view.View;

// Click listener that ignores a second click within one second
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000L;
    /**
     * 0 means no click has been accepted yet, so the first click always passes.
     */
    private long lastClickTime;

    public abstract void onSafeClick(View view);

    @Override
    public void onClick(View view) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot block or release clicks.
        long now = SystemClock.elapsedRealtime();
        // For example, clicks at 5000 and 5600 ms: the second is dropped. A click at 6000 passes,
        // because 1000 is not below MIN_INTERVAL. Dropped clicks do not move the window.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSafeClick(view);
    }
}
