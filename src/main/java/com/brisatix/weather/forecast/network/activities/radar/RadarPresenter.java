/*
 * Keeps the saved address list from ApplicationModules, the index and coordinates of the shown
 * address and the current units, and turns them into a radar URL for the attached RadarView.
 * selectCurrentAddress picks the starting address by location key, while nextAddress,
 * previousAddress and selectAddressByText move the index. showAddressAt then resolves the
 * coordinates, loads the page and reports the address. Each load first re-reads the unit
 * preferences and pushes them to the view, and calls made without an attached view skip every view
 * update.
 */
package com.brisatix.weather.forecast.network.activities.radar;

import android.content.Context;

import com.brisatix.weather.forecast.network.base.BasePresenter;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.helper.radar.RadarUrls;
import com.brisatix.weather.forecast.network.models.AppSettings;
import com.brisatix.weather.forecast.network.models.location.Address;

import java.util.ArrayList;
import java.util.List;

public class RadarPresenter extends BasePresenter<RadarView> {
    private List<Address> addresses = new ArrayList<>();
    /**
     * Key of the shown address as built by WeatherUtils.getLocationKey; it starts as the key from
     * the intent, where an empty key means starting at index 0.
     */
    private String locationKey = "";
    private double latitude = 0.0, longitude = 0.0;
    /**
     * Index into addresses of the shown place, kept in range by wrapping in nextAddress and
     * previousAddress and by clamping in showAddressAt.
     */
    private int addressIndex = 0;
    private String temperatureUnit = "", speedUnit = "";
    private AppSettings settings;
    private Context context;

    public RadarPresenter(Context context, String locationKey) {
        this.locationKey = locationKey;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Builds the URL from the stored radar type, the shown coordinates and fresh unit settings;
     * until an address is shown the coordinates are 0.0, 0.0.
     */
    public void loadRadar() {
        updateUnitSettings();

        String radarUrl = RadarUrls.buildRadarUrl(PreferenceHelper.getRadarType(context), latitude, longitude, settings);
        if (getView() != null)
            getView().loadRadarPage(radarUrl);
    }

    /**
     * Shows the first saved address whose coordinates produce a key equal to locationKey; an entry
     * that throws while its coordinates are read is skipped. With an empty key index 0 is used,
     * and with no match the index keeps its value, which is 0 on first use.
     */
    public void selectCurrentAddress() {
        updateUnitSettings();
        reloadAddressList();

        if (addresses == null)
            return;

        if (locationKey.isEmpty()) {
            addressIndex = 0;

            showAddressAt();
        } else {
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address != null) {
                    try {
                        Double lat = address.getGeometry().getLocation().getLat();
                        Double lon = address.getGeometry().getLocation().getLng();

                        if (WeatherUtils.getLocationKey(lat, lon).equals(locationKey)) {
                            addressIndex = i;

                            showAddressAt();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // No saved place has the key: the first one is shown.
            showAddressAt();
        }
    }

    /**
     * Refetches the list and shows the arrow buttons only when two or more addresses are saved.
     */
    public void reloadAddressList() {
        addresses = ApplicationModules.getAddressList(context);
        if (getView() != null && addresses != null) {
            if (addresses.size() > 1)
                getView().setNavButtonsVisible(true);
            else
                getView().setNavButtonsVisible(false);
        }
    }

    /**
     * Clamps an out-of-range index to the last entry, so index 4 with 3 addresses becomes 2, then
     * refetches the list before reading it. The page is requested before onAddressSelected. Any
     * exception, such as an address without geometry, abandons the update with nothing reported.
     */
    public void showAddressAt() {
        try {
            if (!addresses.isEmpty()) {
                if (addressIndex >= addresses.size())
                    addressIndex = addresses.size() - 1;

                addresses = ApplicationModules.getAddressList(context);
                Address address = addresses.get(addressIndex);

                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();
                locationKey = WeatherUtils.getLocationKey(latitude, longitude);

                loadRadar();
                if (getView() != null)
                    getView().onAddressSelected(address);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refetches the list and returns its first formatted address, or an empty string when none is
     * saved.
     */
    public String getFirstAddressText() {
        addresses = ApplicationModules.getAddressList(context);

        if (!addresses.isEmpty())
            return addresses.get(0).getFormatted_address();

        return "";
    }

    /**
     * Moves the index to the first address whose formatted text equals addressText; with no match
     * the index is unchanged, and the address at the index is shown either way.
     */
    public void selectAddressByText(String addressText) {
        reloadAddressList();

        if (addresses == null || addressText == null || getView() == null)
            return;

        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);

            if (addressText.equals(address.getFormatted_address())) {
                addressIndex = i;
                break;
            }
        }

        showAddressAt();
    }

    /**
     * Wraps past the end, so with 3 addresses index 2 goes to 0.
     */
    public void nextAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null)
            return;

        if (addressIndex < addresses.size() - 1)
            addressIndex++;
        else
            addressIndex = 0;

        showAddressAt();
    }

    /**
     * Wraps before the start, so with 3 addresses index 0 goes to 2.
     */
    public void previousAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null)
            return;

        if (addressIndex > 0)
            addressIndex--;
        else
            addressIndex = addresses.size() - 1;    // last element

        showAddressAt();
    }

    /**
     * The preferences are stored as strings, and only a case-insensitive "true" selects F or Kmh,
     * so a missing value gives C and Mph. A new AppSettings is built and sent to the view on every
     * call.
     */
    private void updateUnitSettings() {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)))
            temperatureUnit = "F";
        else
            temperatureUnit = "C";

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context)))
            speedUnit = "Kmh";
        else
            speedUnit = "Mph";

        settings = new AppSettings(temperatureUnit, speedUnit);
        if (getView() != null)
            getView().onSettingsChanged(settings);
    }
}
