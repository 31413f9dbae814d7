/*
 * One serializable search match: address and country names, with coordinates that default to zero.
 */
package com.brisatix.weather.forecast.network.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
