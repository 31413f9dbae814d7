/*
 * Holds the country names that initLocalCities accepts, compared ignoring case, plus a Screen enum
 * naming three screens.
 */
package com.brisatix.weather.forecast.network.helper;

public interface CountryList {
    String[] countryNames = {
            "Brazil",
            "China",
            "France",
            "Germany",
            "Indonesia",
            "Korea_South",
            "Malaysia",
            "Mexico",
            "Portugal",
            "Russia",
            "Spain",
            "Sweden",
            "Thailand",
            "Turkey",
            "Vietnam"
    };

    enum Screen {
        HOME,
        MANAGER_LOCATION,
        WEATHER_FORECAST,
    }
}
