/*
 * Finds the current location by IP in up to two network steps. When no API key is saved, it first
 * fetches one, stores it through PreferenceHelper and then calls locate again to send the lookup.
 * Each step arms a ten-second Handler timeout that cancels the pending request by its Volley tag
 * and reports a failure. The response callback removes both timeouts, and a timeout acts only
 * while its idle flag is still false. Results reach the single RequestListener as
 * CURRENT_LOCATION_IP, and every failure uses error code -101.
 */
package com.brisatix.weather.forecast.network.network;

import android.content.Context;
import android.os.Handler;

import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFinder {
    /**
     * Both timeouts use this value: 10000 ms, so each step waits at most ten seconds before the
     * listener receives a failure.
     */
    private static int TIMEOUT_MS = 10000;

    private volatile boolean keyIdle = true; // no API key request pending
    private volatile boolean networkIdle = true; // no location request pending
    private volatile boolean locating = false; // If request in progress
    /**
     * Set when the key is fetched and cleared if that fetch fails, so a failed fetch is retried
     * by the next locate call.
     */
    private boolean keyRequested = false; // whether the API key was already requested
    private RequestListener listener; // listener response
    private RequestType locationType = RequestType.CURRENT_LOCATION_IP; // default type of request

    /**
     * Created in the constructor with no Looper argument, so the timeouts run on the thread that
     * built this finder, and that thread needs a Looper.
     */
    private Handler handler; // Handle

    // Cancels a pending location request after the timeout
    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // This acts only while a lookup is still pending; the response callback sets
            // networkIdle first, so a late timeout does nothing.
            if (!networkIdle) {
                networkIdle = true;
                locating = false;
                DebugLog.loge("Cancel get location from network");
                // This matches the tag string that locate passes to VolleyRequester for the lookup
                // request.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onFailure(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };
    // Cancels a pending API key request after the timeout
    Runnable keyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!keyIdle) {
                keyIdle = true;
                locating = false;
                // Clearing keyRequested lets the next locate call fetch the key again instead of
                // sending the lookup without one.
                keyRequested = false;
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onFailure(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };

    public LocationFinder(RequestListener listener) {
        this.listener = listener;
        handler = new Handler();
    }

    // Check locating apis
    public boolean isLocating() {
        return locating;
    }

    // Find location
    public void locate(final Context context) {
        // With a null context the call ends silently, and the listener receives neither success
        // nor failure.
        if (context == null) return;

        String authKey = PreferenceHelper.getApiKeyFindLocation(context);

        // On a first call with no saved key, this sets keyRequested and returns. The key callback
        // then saves the key and calls locate, which skips this branch because the key is no
        // longer empty. If keyRequested is already true and the key is still empty, the lookup is
        // sent with an empty auth value.
        if (authKey.isEmpty() && !keyRequested) {
            requestApiKey(context);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");
        // The finder is marked busy before sending, so a timeout that fires later knows that a
        // lookup is still outstanding.
        networkIdle = false;
        locating = true;
        new VolleyRequester().requestWithContext(context, UrlBuilder.buildIpFindUrl(authKey), "GET_ADDRESS_FROM_NETWORK",true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                // Clearing the flags and both timeouts first stops the pending timeout from also
                // reporting a failure for this request.
                locating = false;
                networkIdle = true;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(keyTimeoutRunnable);
                if (success) {
                    DebugLog.logd("response: " + response);
                    // A response counts as a success only if its text contains country_code. The
                    // raw string goes to onSuccess unparsed, with an empty key argument.
                    if (response != null && !String.valueOf(response).isEmpty() && String.valueOf(response).contains("country_code")) {
                        listener.onSuccess(locationType, String.valueOf(response), "");

                    } else if (listener != null) {
                        listener.onFailure(locationType, -101, "Detect current location failed.");
                    }

                } else if (listener != null) {
                    listener.onFailure(locationType, -101, "Detect current location failed.");
                }
            }
        });
        // Earlier timeouts are removed before a new one is armed, so repeated calls keep a single
        // countdown measured from the latest request.
        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(keyTimeoutRunnable);
            handler.postDelayed(networkTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception e) {
        }

    }

    /**
     * Fetches the lookup API key through the proxy URL. When the key is usable, it saves the key
     * if it changed and re-enters locate, which then sends the lookup.
     */
    private void requestApiKey(final Context context) {
        // Set before sending; cleared again if the key fetch fails.
        keyRequested = true;
        // With keyIdle false, keyTimeoutRunnable acts if no response arrives within TIMEOUT_MS.
        keyIdle = false;
        locating = true;
        new VolleyRequester().requestGet(UrlBuilder.buildIpLookupUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                // locating stays true on this path because, when the key is valid, locate runs
                // next and keeps the finder busy.
                keyIdle = true;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(keyTimeoutRunnable);
                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.logd("apiKey received");
                    // An empty body, or text that mentions a Volley class or an Exception, is
                    // treated as an error, so that text is never saved as the key.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        keyRequested = false;
                        if (listener != null) {
                            locating = false;
                            listener.onFailure(locationType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // The preference is written only when the received key differs from the stored
                    // one.
                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context)))
                        PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                    // On re-entry locate finds a non-empty key, sends the lookup and arms the
                    // network timeout in its turn.
                    locate(context);
                } else {
                    locating = false;
                    keyRequested = false;
                    if (listener != null) {
                        listener.onFailure(locationType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(keyTimeoutRunnable);
            // Removing both timeouts first ensures only the key timeout is pending while the key
            // request runs.
            handler.postDelayed(keyTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception e) {
        }
    }
}
