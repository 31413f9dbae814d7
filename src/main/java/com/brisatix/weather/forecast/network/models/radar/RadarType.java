/*
 * Describes one radar map option with a title, a type string and two integer icon values, one
 * normal and one active.
 */
package com.brisatix.weather.forecast.network.models.radar;

// Radar map item model
public class RadarType {
    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
