package com.brisatix.weather.forecast.network.network;

/**
 * Base interface for listener requests
 */
public interface ResponseCallback {

    // success - whether the call succeeded; response - result of the network call
    public void onResult(boolean success, Object response);
}
