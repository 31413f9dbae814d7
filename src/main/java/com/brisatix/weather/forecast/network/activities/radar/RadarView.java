/*
 * Contract through which the presenter drives the radar screen: unit settings, the selected
 * address, the page to load and whether the address arrows show. It also inherits the radar-type
 * and navigation-drawer callbacks.
 */
package com.brisatix.weather.forecast.network.activities.radar;

import com.brisatix.weather.forecast.network.base.MvpView;
import com.brisatix.weather.forecast.network.fragments.FragmentNavigationDrawer;
import com.brisatix.weather.forecast.network.models.AppSettings;
import com.brisatix.weather.forecast.network.models.location.Address;

public interface RadarView extends RadarTypeListener, MvpView, FragmentNavigationDrawer.NavigationCallback {

    void onSettingsChanged(AppSettings settings);

    void onAddressSelected(Address address);

    void loadRadarPage(String url);

    void setNavButtonsVisible(boolean isVisible);
}
