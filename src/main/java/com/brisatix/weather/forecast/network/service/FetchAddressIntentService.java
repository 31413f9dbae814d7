/*
 * Reverse-geocodes a Location taken from the intent into an address string and sends it to the
 * caller's ResultReceiver with result code 0, or with code 1 and "No address found". A successful
 * lookup is saved through CityStore, keyed by coordinates rounded to four decimals.
 * sendFallbackAddress reads that store when the Geocoder returns nothing or the lookup throws. A
 * user setting chooses between the full address and a short form built from the last two address
 * lines.
 */
package com.brisatix.weather.forecast.network.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.brisatix.weather.forecast.network.helper.CityStore;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Location location = null;
            try {
                location = intent.getParcelableExtra("com.weatherwidget.meteowether.LOCATION_DATA_EXTRA");

                Geocoder geocoder = new Geocoder(this,
                        Locale.getDefault());

                // The receiver is kept in a field because sendResult reads it. If the receiver or
                // the location is missing, the resulting exceptions end in the catch blocks below
                // and nothing is sent.
                resultReceiver = intent.getParcelableExtra("com.weatherwidget.meteowether.RECEIVER");

                List<Address> addresses = null;

                // Try to geocode latitude and longitude
                try {
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(),
                            1);
                } catch (IOException | IllegalArgumentException exception) {
                }

                // The pattern "#.####" keeps at most four decimals and drops trailing zeros, so
                // 21.02851 becomes 21.0285 and 105.8 stays 105.8. sendFallbackAddress uses the
                // same pattern, so the stored keys match.
                DecimalFormat df = new DecimalFormat("#.####");

                if (addresses == null || addresses.size()  == 0) {
                    sendFallbackAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> listAddressShort = new ArrayList<>();
                    try {
                        // getMaxAddressLineIndex returns -1 when there are no lines, so the loop
                        // adds nothing and both strings end up empty.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ignored) {

                    }

                    // The short form needs more than two lines: lines A, B and C give "B, C",
                    // while one or two lines give an empty short form.
                    if (addressFragments.size() > 2) {
                        listAddressShort.add(addressFragments.get(addressFragments.size() - 2));
                        listAddressShort.add(addressFragments.get(addressFragments.size() - 1));
                    }
                    String region = TextUtils.join(", ", addressFragments);

                    String shortRegion = TextUtils.join(", ", listAddressShort);

                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, shortRegion);
                    } else {
                        sendResult(0, region);
                    }

                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = region;
                    place.short_address_name = shortRegion;

                    // The place is saved after the result is sent, so later lookups at the same
                    // rounded coordinates can fall back to it.
                    CityStore.savePlace(this, place);
                }

            } catch (Exception ignored) {
                try {
                    sendFallbackAddress(location);
                } catch (Exception ignored1) {
                }
            }
        }
    }

    private void sendFallbackAddress(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");
        // Looks up the place saved earlier for the same rounded coordinates. The full-address
        // setting decides which stored name is sent.
        GeoPlace place = CityStore.loadPlace(this,
                df.format(location.getLatitude()),
                df.format(location.getLongitude()));
        if (place != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            // Result code 1 marks failure; every other path sends 0.
            sendResult(1, "No address found");
        }
    }

    private void sendResult(int result, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.weatherwidget.meteowether.RESULT_DATA_KEY", message);
        resultReceiver.send(result, bundle);
    }
}
