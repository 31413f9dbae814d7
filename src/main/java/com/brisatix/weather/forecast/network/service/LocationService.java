/*
 * Gets one location fix from the fused location provider, turns it into an address and saves it,
 * then tells the rest of the app by broadcast. When a connection is ready, onConnected asks for a
 * single high-accuracy fix, and onLocationChanged stores it in lastLocation and calls
 * requestAddress. That starts FetchAddressIntentService, whose answer comes back through
 * AddressResultReceiver. An empty or failed answer falls back to an HTTP geocode request through
 * Volley, which ends in onSuccess, onFailure or onErrorResponse. lastLocation and
 * locationRequested are shared by all these callbacks, and a provider-change receiver restarts the
 * chain when location settings change.
 */
package com.brisatix.weather.forecast.network.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.CityStore;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.GeoPlace;
import com.brisatix.weather.forecast.network.models.address.AddressLocation;
import com.brisatix.weather.forecast.network.models.address.Components;
import com.brisatix.weather.forecast.network.models.address.CurrentLocation;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.UrlBuilder;
import com.brisatix.weather.forecast.network.network.VolleyRequester;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service implements Response.ErrorListener, RequestListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationSource.OnLocationChangedListener {
    /**
     * Null until the first fix arrives, and only ever replaced by a non-null fix. Its coordinates
     * are sent to the address service, the fallback geocode URL and the saved Address and
     * GeoPlace.
     */
    protected Location lastLocation;
    /**
     * Set by requestAddress and cleared in onReceiveResult. While it is still true, every
     * onConnected starts the lookup again, so a lookup cut off by a reconnect is repeated.
     */
    protected boolean locationRequested = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. With GPS on, it rebuilds the
     * connection to get a fresh fix; otherwise it repeats the address lookup for the last fix, or
     * does nothing if there is none.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectClient();
            } else {
                resumeAddressRequest();
            }
        }
    };
    private Context serviceContext;
    private GoogleApiClient googleApiClient;
    private AddressResultReceiver resultReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        // Handler() binds to the looper of the thread running onCreate, which is the main thread,
        // so results from the address service are handled there.
        resultReceiver = new AddressResultReceiver(new Handler());
        // This only builds the client; it first connects in onStartCommand through connectClient.
        connectGoogleApi();
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Builds the client only when Play services report SUCCESS, so googleApiClient can stay null.
     * An exception sends the same broadcast used for every outcome of this service.
     */
    protected synchronized void connectGoogleApi() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(serviceContext) == ConnectionResult.SUCCESS)
                googleApiClient = new GoogleApiClient.Builder(serviceContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Disconnects any earlier client first, so each call starts one new connection. If the client
     * still cannot be built, no connection is made and nothing is broadcast.
     */
    private void connectClient() {
        disconnectClient();
        if (googleApiClient == null)
            connectGoogleApi();
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    private void disconnectClient() {
        // Also while still connecting, so a pending connection does not complete later.
        if (googleApiClient != null)
            googleApiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reconnects, and each connection brings at most one new fix through
        // onConnected.
        connectClient();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before disconnecting, so a late provider change cannot
        // reconnect a client that is being torn down.
        unregisterReceiver(providerReceiver);
        disconnectClient();
        super.onDestroy();
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        if (serviceContext != null)
            try {
                // Both fine and coarse permission are needed; without them no fix is requested,
                // but a pending lookup below still runs on the previous lastLocation.
                if (hasLocationPermission(serviceContext)) {
                    LocationRequest mLocationRequest = LocationRequest.create();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    mLocationRequest.setInterval(10 * 1000);        // 10 seconds, in milliseconds
                    mLocationRequest.setFastestInterval(1 * 1000); // 1 second, in milliseconds
                    // After this one update the provider stops delivering, so the interval values
                    // only set how soon that first fix may come.
                    mLocationRequest.setNumUpdates(1);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }
                // This repeats a lookup that has not finished yet, for example after
                // onConnectionSuspended reconnects.
                if (this.locationRequested)
                    requestAddress();
            } catch (Exception e) {

            }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int locationFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return locationFine == PackageManager.PERMISSION_GRANTED && locationCoarse == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client object instead of building a new one.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Drops the failed client's connection and sends the shared broadcast, so listeners hear
        // of the failure.
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored and lastLocation keeps the older fix.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    private void resumeAddressRequest() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Checks only the GPS provider, not the network provider. Returns false if the system service
     * lookup or the query throws.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = null;
        boolean isEnabled = false;
        try {
            manager = (LocationManager) serviceContext.getSystemService(Context.LOCATION_SERVICE);
            isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        return isEnabled;
    }

    private void fetchAddress(double latitude, double longitude) {
        try {
            // Without a network, no request is made and no broadcast is sent.
            if (WeatherUtils.isNetworkAvailable(this)){
                VolleyRequester requestManager = new VolleyRequester();
                // The answer comes back through onSuccess, onFailure or onErrorResponse of this
                // service, tagged RequestType.ADDRESS_DETAILS.
                requestManager.requestWithCallback(UrlBuilder.buildGeocodeUrl(latitude, longitude), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        notifyFailure();
    }

    @Override
    public void onSuccess(RequestType request, String response, String message) {
        // Other request types and empty bodies are dropped without any broadcast.
        if (request == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            CurrentLocation result = parseCurrentLocation(response);
            // Unparseable JSON or an empty results list counts as a failure.
            if (result == null || result.getResults() == null || result.getResults().isEmpty()) {
                notifyFailure();
                return;
            }
            try {
                String address = result.getResults().get(0).getFormatted_address();
                String formatted = formatAddress(result.getResults().get(0));
                // Only the first geocode result is used; the setting chooses between its full
                // formatted text and the shorter area-and-country form.
                address = WeatherUtils.isFullAddressEnabled(serviceContext) ? address : formatted;
                Address myAddress = new Address();
                // The coordinates come from lastLocation, not from the geocode result, so the
                // saved place matches the actual fix.
                Geometry geometry = new Geometry(new com.brisatix.weather.forecast.network.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                myAddress.setFormatted_address(address);
                myAddress.setGeometry(geometry);
                // This replaces any address stored earlier under this key.
                PreferenceHelper.saveObjectSPR(myAddress, "KEY_OBJECT_ADDRESS", serviceContext);

                sendBroadcast(new Intent("com.droidteam.weather.location.service"));

                updateNotification();
                WeatherUtils.updateWidgets(serviceContext);
                // Gives at most four decimals and drops trailing zeros, using the default locale's
                // separator: 12.345678 becomes "12.3457" and 10.5 becomes "10.5".
                DecimalFormat num = new DecimalFormat("#.####");
                GeoPlace place = new GeoPlace();
                place.latitude = num.format(lastLocation.getLatitude());
                place.longitude = num.format(lastLocation.getLongitude());
                place.full_address_name = address;
                place.short_address_name = formatted;
                CityStore.savePlace(this, place);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds "Area, Country" from the components, in their list order; for example, first-level
     * area "Bavaria" followed by country "Germany" gives "Bavaria, Germany". A country with no
     * first-level area gives ", Germany", because trim removes only whitespace.
     */
    private String formatAddress(AddressLocation addressObject) {
        String formattedAddress = "";

        if (addressObject == null) {
            return formattedAddress;
        }

        try {
            StringBuilder address = new StringBuilder();
            ArrayList<Components> addComponents = addressObject.address_components;
            for (int i = 0; i < addComponents.size(); i++) {
                if (addComponents.get(i).types.contains("administrative_area_level_1")) {
                    address.append(addComponents.get(i).long_name);
                }
                if (addComponents.get(i).types.contains("country")) {
                    address.append(", ").append(addComponents.get(i).long_name);
                }
            }
            formattedAddress = address.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            formattedAddress = addressObject.getFormatted_address();
        }
        return formattedAddress;
    }

    @Override
    public void onFailure(RequestType request, int statusCode, String errorMessage) {
        // Only failures of the address request are reported.
        if (request == RequestType.ADDRESS_DETAILS) {
            notifyFailure();
        }
    }

    /**
     * This is the same action as the success broadcast and carries no extras, so the intent itself
     * does not say which outcome it reports.
     */
    private void notifyFailure() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Parses in two steps, first to a JsonObject and then to CurrentLocation. Malformed input
     * returns null instead of throwing.
     */
    private CurrentLocation parseCurrentLocation(String response) {
        CurrentLocation result = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<CurrentLocation>() {
            }.getType();
            result = gson.fromJson(jsonObj, type);
        } catch (Exception e) {
        }
        return result;
    }

    public void requestAddress() {
        // The flag is set before the service starts, so a reconnect during the lookup asks again.
        locationRequested = true;
        startFetchService();
    }

    protected void startFetchService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The receiver is sent along so the address service can reply; lastLocation is not
            // null on any path that reaches here.
            intent.putExtra("com.weatherwidget.meteowether.RECEIVER", resultReceiver);
            intent.putExtra("com.weatherwidget.meteowether.LOCATION_DATA_EXTRA", lastLocation);
            serviceContext.startService(intent);
        } catch (Exception e) {
        }
    }

    public void updateNotification() {
        WeatherUtils.updateWidgets(this);
        // The alarm is scheduled only when the ongoing-notification setting is on.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationAlarm();
        }
    }

    private void scheduleNotificationAlarm() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so repeated calls keep a single
        // repeating alarm.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first alarm fires now and then every half hour in wall-clock time, waking the
        // device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Handles the reply from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The flag is cleared before any check, so even an ignored result ends the pending
            // lookup.
            locationRequested = false;
            String result = resultData.getString("com.weatherwidget.meteowether.RESULT_DATA_KEY");
            if (lastLocation != null) {
                // Result code 0 with non-empty text is the only case that saves the service's
                // address; every other case falls back to HTTP geocoding.
                if (resultCode == 0) {
                    if (result != null && !result.isEmpty()) {
                        Address myAddress = new Address();
                        myAddress.setFormatted_address(result);
                        myAddress.setGeometry(new Geometry(new com.brisatix.weather.forecast.network.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(myAddress, "KEY_OBJECT_ADDRESS", serviceContext);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        LocationService.this.sendBroadcast(intent);
                        // Unlike onSuccess, this path saves no GeoPlace to CityStore.
                        LocationService.this.updateNotification();
                    } else {
                        fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + result);
                    fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }
}
