package com.brisatix.weather.forecast.network.models.address;

import java.util.ArrayList;

/**
 * Class locaton address
 * Have template
          "long_name": "New York",
            "short_name": "New York",
            "types": [ "locality", "political" ]
 */

public class Components {
    public String long_name = "";
    public String short_name = "";
    /**
     * types starts as an empty list rather than null.
     */
    public ArrayList<String>types = new ArrayList<>();
}
