/*
 * Serializable search response made of a key string and a list of matching entities.
 */
package com.brisatix.weather.forecast.network.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
