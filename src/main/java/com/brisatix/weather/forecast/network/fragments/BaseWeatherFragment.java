/*
 * Base fragment for the weather screens. It builds a WeatherPresenter around itself and stays
 * registered with the temperature, distance and time-format refreshers in FeedbackConfig from
 * onCreate until onDestroy. Unit and time-format flags are read from preferences on every call
 * rather than cached. The request, error and change callbacks do nothing here, and subclasses
 * override the ones they need.
 */
package com.brisatix.weather.forecast.network.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.MainActivity;
import com.brisatix.weather.forecast.network.activities.ActivityContext;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.brisatix.weather.forecast.network.weather.WeatherPresenter;
import com.brisatix.weather.forecast.network.weather.listener.timeformat.TimeFormatListener;
import com.brisatix.weather.forecast.network.weather.listener.location.LocationChangeListener;
import com.brisatix.weather.forecast.network.weather.listener.distance.DistanceUnitListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, RequestListener, TimeFormatListener, LocationChangeListener, DistanceUnitListener {
    /**
     * Taken from the static MainActivity instance when this fragment object is constructed, not
     * when it is attached.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private WeatherPresenter weatherPresenter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherPresenter = new WeatherPresenter(this);
        // Each register call is matched by an unregister call in onDestroy, which limits the
        // change callbacks to the fragment's created lifetime.
        FeedbackConfig.TemperatureRefresher.register(this);
        FeedbackConfig.DistanceRefresher.register(this);
        FeedbackConfig.TimeFormat.register(this);
    }

    @Override
    public void onDestroy() {
        FeedbackConfig.TemperatureRefresher.unregister(this);
        FeedbackConfig.DistanceRefresher.unregister(this);
        FeedbackConfig.TimeFormat.unregister(this);
        super.onDestroy();
    }

    public boolean isTimeFormat12h() {
        // The flag is stored as a string. Boolean.parseBoolean returns true only for "true" in any
        // letter case, so null or any other text reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKilometers() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMsg) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public Context getContext() {
        // Returns the ActivityContext singleton, not the activity passed to onAttach. Subclasses
        // cast this value to AppCompatActivity, so it must be one while they use it.
        return ActivityContext.getInstance();
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onWeatherDataChanged() {

    }

    public void showToast(String text) {
        // Concatenating with an empty string turns a null text into the word "null" before it
        // reaches makeText.
        Toast.makeText(MainActivity.getInstance(), "" + text, Toast.LENGTH_LONG).show();
    }
}
