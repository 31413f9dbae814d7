/*
 * Calls a screen exposes to its pages: one to unlock, and one to stop the pager from taking a
 * touch.
 */
package com.brisatix.weather.forecast.network.weather;

// Implemented by the lock screen; its pages call it
public interface UnlockController {
    void onUnlock();

    void disallowPagerIntercept();
}
