package com.brisatix.weather.forecast.network.network;

public interface RequestListener {
    /**
     * Failed
     * type - request type
     * errorCode -error code
     * error - description
     */
    void onFailure(RequestType type, int errorCode, String error);

    /**
     * Successful
     * type - request type
     * response - request data
     */
    void onSuccess(RequestType type, String response, String key);
}
