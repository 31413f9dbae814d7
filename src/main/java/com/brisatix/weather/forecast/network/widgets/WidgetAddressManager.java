/*
 * Keeps track of which saved address each home-screen widget shows, and moves that choice forward
 * or backward through the list from ApplicationModules.getAddressList. Each choice is written
 * through WidgetStateStore.saveWidgetAddress as a location key plus list index, keyed by widget
 * id. The next and previous methods read that index back with getWidgetPosition before stepping.
 * Both steps wrap around the ends of the list, while selectAddress clamps instead of wrapping.
 */
package com.brisatix.weather.forecast.network.widgets;

import android.content.Context;

import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressManager {

    public WeatherEntity getWeather(Context context, Object lat, Object lng) {
        return ApplicationModules.getInstance().getWeatherData(context, lat, lng);
    }

    /**
     * Clamps the requested index into the list and records it for the widget, so for a list of 3,
     * position 5 becomes 2 and -1 becomes 0. With an empty list it stores an empty key at index 0
     * and returns null, which the caller treats as the no-address case.
     */
    public Address selectAddress(Context context, int position, int widgetId) {
        Address address;
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (position < 0)
                position = 0;
            if (position >= addressList.size())
                position = addressList.size() - 1;

            address = addressList.get(position);
            WidgetStateStore.saveWidgetAddress(context, widgetId, WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), position);
        } else {
            address = null;
            WidgetStateStore.saveWidgetAddress(context, widgetId, "", 0);
        }
        return address;
    }

    public void showNextAddress(Context context, int widgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStateStore.getWidgetPosition(context, widgetId);
        Address address = null;
        DebugLog.logd("[" + widgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps to the first entry from the last index or beyond, so for 3 entries index 2
            // goes to 0. A missing position (-1) falls to the else branch and also lands on index
            // 0.
            if (position >= addressList.size() - 1) {
                address = addressList.get(0);
                WidgetStateStore.saveWidgetAddress(context, widgetId, WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                address = addressList.get(position + 1);
                String addressId = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, widgetId, addressId, position + 1);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetStateStore.getWidgetPosition(context, widgetId));
    }

    public void showPreviousAddress(Context context, int widgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStateStore.getWidgetPosition(context, widgetId);
        Address address = null;
        DebugLog.logd("[" + widgetId + "]: " + position);

        if (!addressList.isEmpty()) {
            // Wraps to the last entry from index 0, from a missing position (-1) or from an index
            // past the end. For 3 entries, 0 and 5 both go to 2, while 2 goes to 1.
            if (position <= 0 || position > addressList.size() - 1) {
                address = addressList.get(addressList.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, widgetId, WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressList.size() - 1);
            } else {
                address = addressList.get(position - 1);
                String addressId = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, widgetId, addressId, position - 1);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetStateStore.getWidgetPosition(context, widgetId));
    }
}
