/*
 * Callback for a touch on a daily forecast item, giving the touched view and its list position.
 */
package com.brisatix.weather.forecast.network.weather;

import android.view.View;

public interface DailyClickListener {
    void onItemTouch(View view, int position);
}
