/*
 * Holds the fragment it was built for; the reference is final and set once by the constructor.
 */
package com.brisatix.weather.forecast.network.weather;

import com.brisatix.weather.forecast.network.fragments.BaseWeatherFragment;

// Presenter of a weather fragment; it keeps the fragment it was made for
public class WeatherPresenter {
    private final BaseWeatherFragment fragment;

    public WeatherPresenter(BaseWeatherFragment fragment) {
        this.fragment = fragment;
    }
}
