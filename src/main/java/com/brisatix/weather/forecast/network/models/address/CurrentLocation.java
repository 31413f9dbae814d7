/*
 * Serializable wrapper around a list of AddressLocation results, read and replaced through a
 * getter and setter; the list stays null until setResults runs.
 */
package com.brisatix.weather.forecast.network.models.address;

import java.io.Serializable;
import java.util.ArrayList;

// Store current location information
public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
