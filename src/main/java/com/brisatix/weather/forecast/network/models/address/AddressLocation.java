/*
 * Holds one address result, as both its separate parts and its single formatted line.
 */
package com.brisatix.weather.forecast.network.models.address;

import java.io.Serializable;
import java.util.ArrayList;

// One geocode result: its components and its full formatted text
public class AddressLocation implements Serializable {
    /**
     * Starts as an empty list, so it is never null unless it is replaced. The field name follows
     * the JSON key.
     */
    public ArrayList<Components> address_components = new ArrayList<>();
    /**
     * It is null when the result carried no formatted address.
     */
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
