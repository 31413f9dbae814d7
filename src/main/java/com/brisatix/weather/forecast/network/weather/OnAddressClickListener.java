/*
 * Callback for a click on an address, with its position and a flag telling which of two views was
 * clicked.
 */
package com.brisatix.weather.forecast.network.weather;

import android.view.View;

public interface OnAddressClickListener {
    void onAddressClick(View view, int position, boolean isBottomView);
}
