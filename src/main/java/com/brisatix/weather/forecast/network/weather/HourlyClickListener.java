/*
 * Callback for a click on an hourly item; the flag tells which of two views was clicked.
 */
package com.brisatix.weather.forecast.network.weather;

import android.view.View;

public interface HourlyClickListener {
    void onItemClick(View view, boolean isBottomView);
}
