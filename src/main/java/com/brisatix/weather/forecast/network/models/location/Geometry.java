/*
 * Wraps the coordinates of an address in the same nesting the geocode answer uses.
 */
package com.brisatix.weather.forecast.network.models.location;

import java.io.Serializable;

// Geometry of an address (geocode JSON "geometry": {"location"})
public class Geometry implements Serializable {
    /**
     * Set only by the constructor; it may be null if null was passed in.
     */
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
