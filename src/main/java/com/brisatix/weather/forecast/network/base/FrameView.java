/*
 * Marker interface for frame-based views, extending BaseView with no members.
 */
package com.brisatix.weather.forecast.network.base;

public interface FrameView extends BaseView {
	
}
