/*
 * Issues HTTP GET requests through the application's shared Volley queue and passes either the
 * body or the error to a caller's callback. Each of the four methods builds a StringRequest whose
 * parseNetworkResponse decodes the raw bytes as UTF-8 and turns off Volley's cache. When asked,
 * each first cancels every queued request with the same tag, then enqueues under that tag through
 * BaseApplication. requestGet and requestWithContext report through ResponseCallback.onResult with
 * a success flag. requestWithCallback and requestWithCallbackTag call RequestListener.onSuccess,
 * or map the VolleyError subclass to a numeric code for onFailure.
 */
package com.brisatix.weather.forecast.network.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class VolleyRequester {

    /**
     * Success reports true with the decoded text (null becomes ""); failure reports false with the
     * VolleyError itself.
     */
    public void requestGet(final String url, final String tag, boolean isCancel, final ResponseCallback callback) {
        // The body goes through WeatherUtils.decodeResponse before the callback sees it, so the
        // caller gets decoded text rather than the raw response. callback may be null, and then
        // the result is only logged.
        final StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        response = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: "+response);
                        if (callback != null) callback.onResult(true, response == null ? "" : response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is logged with the wall-clock time as HH:mm:ss and the error's
                        // string form, and only then does the callback get the error object.
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(
                                System.currentTimeMillis(), "HH:mm:ss") + "\n"
                                + error);
                        if (callback != null) callback.onResult(false, error);
                    }
                }) {
            // This override always reads the bytes as UTF-8, whatever charset the Content-Type
            // header names. The cache entry is built from the response headers.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> responseString = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    responseString = Response.success(utf8String,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                // If building the string throws, for example on null data, null is returned
                // instead of a Response.
                return responseString;
            }
        };

        // A single attempt with a 5000 ms timeout, zero retries and a zero backoff multiplier, so
        // a slow server shows up as a TimeoutError after about five seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        request.setShouldCache(false);

        try {
            // With isCancel set, every request queued earlier under the same tag is cancelled
            // first, so only this newest one can still deliver. Cancelled requests call neither
            // listener.
            if (isCancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            // An exception while cancelling or enqueuing is caught and dropped, and then no
            // callback runs for this request.
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
        }

        // Logs the time the request was queued, not the time it finished.
        DebugLog.loge("getResponseFromRequestGet TIME: "
                + UtilsLib
                .getDateTime(System.currentTimeMillis(),
                        "HH:mm:ss"));

    }

    /**
     * Follows the same GET flow as requestGet but reports through a RequestListener. Success
     * passes the decoded body with an empty extra string. Failure passes a code chosen from the
     * VolleyError subclass, always with the text "Network Error". type is passed back unchanged in
     * every call.
     */
    public void requestWithCallback(final String url, final String tag, boolean isCancel, final RequestListener listener,
                                    final RequestType type){
        final StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        response = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: "+response);
                        // Unlike requestGet, a null decoded body is passed on as null.
                        if (listener != null) listener.onSuccess(type, response, "");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        if (listener != null) {
                            // Order matters: in Volley, NoConnectionError is a subclass of
                            // NetworkError, so it must be tested first to get 201 rather than 102.
                            // Any other VolleyError reports -1.
                            if (error instanceof TimeoutError)
                                listener.onFailure(type, 408, "Network Error");
                            else if (error instanceof NoConnectionError) {
                                listener.onFailure(type, 201, "Network Error");
                            } else if (error instanceof AuthFailureError) {
                                listener.onFailure(type, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                // Example: a reply with HTTP status 500 arrives as a ServerError
                                // and is reported as code 100, not 500.
                                listener.onFailure(type, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                listener.onFailure(type, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                listener.onFailure(type, 103, "Network Error");
                            } else {
                                listener.onFailure(type, -1, "Network Error");
                            }
                        }
                    }
                }) {
            // Same UTF-8 parsing as in requestGet.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> responseString = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    responseString = Response.success(utf8String,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return responseString;
            }
        };

        // Same single five-second attempt as in requestGet.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        request.setShouldCache(false);

        try {
            if (isCancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Works like requestWithCallback, but extra becomes the third argument of onSuccess. onFailure
     * does not receive it.
     */
    public void requestWithCallbackTag(final String url, final String tag, boolean isCancel, final RequestListener listener,
                                    final RequestType type, final String extra){
        final StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // decodeResponse runs twice: once for the log and once for the listener.
                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                        if (listener != null) listener.onSuccess(type, WeatherUtils.decodeResponse(response), extra);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(
                                System.currentTimeMillis(), "HH:mm:ss") + "\n"
                                + error);
                        if (listener != null) {
                            // Uses the same code mapping, and the same
                            // NoConnectionError-before-NetworkError order, as requestWithCallback.
                            if (error instanceof TimeoutError)
                                listener.onFailure(type, 408, "Network Error");
                            else if (error instanceof NoConnectionError) {
                                listener.onFailure(type, 201, "Network Error");
                            } else if (error instanceof AuthFailureError) {
                                listener.onFailure(type, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                listener.onFailure(type, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                listener.onFailure(type, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                listener.onFailure(type, 103, "Network Error");
                            } else {
                                listener.onFailure(type, -1, "Network Error");
                            }
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> responseString = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    responseString = Response.success(utf8String,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return responseString;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        request.setShouldCache(false);

        try {
            if (isCancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);

            // This log line sits inside the try, so it appears only when enqueuing did not throw.
            DebugLog.loge("getResponseFromRequestGet TIME: "
                    + UtilsLib
                    .getDateTime(System.currentTimeMillis(),
                            "HH:mm:ss"));
        } catch (Exception e) {
        }

    }

    /**
     * A lighter variant. The body reaches the callback undecoded, and an error reaches it as
     * String.valueOf(error) rather than as the VolleyError.
     */
    public void requestWithContext(Context context, final String url, final String tag, boolean isCancel, final ResponseCallback callback) {
        final StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (callback != null) callback.onResult(true, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) callback.onResult(false, String.valueOf(error));
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> responseString = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    responseString = Response.success(utf8String,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return responseString;
            }
        };

        // No retry policy is set here, so Volley's default policy applies instead of the single
        // five-second attempt used by the other methods.
        request.setShouldCache(false);

        try {
            if (isCancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
        }
    }

}
