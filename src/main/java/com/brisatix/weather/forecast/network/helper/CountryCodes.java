/*
 * Two constant lists of two-letter country codes shared through an interface.
 */
package com.brisatix.weather.forecast.network.helper;

public interface CountryCodes {

    String[] countryCodes = {"BS", "BZ", "KY", "PW", "US"};

    String[] regionCodes = {"GB", "US", "WS", "BS", "BZ", "VG", "VI", "KY", "DM", "DO", "GD", "MM"};

}
