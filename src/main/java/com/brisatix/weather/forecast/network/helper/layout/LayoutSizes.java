/*
 * Two shared static layout heights in dp; nothing here assigns them, so each reads 0 until some
 * other code sets it.
 */
package com.brisatix.weather.forecast.network.helper.layout;

// Layout heights in dp, set by MainActivity at start.
public class LayoutSizes {
    public static int headerHeight;
    public static int contentHeight;
}
