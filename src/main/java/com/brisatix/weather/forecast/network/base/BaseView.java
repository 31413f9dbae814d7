/*
 * Marker type linking the activity and frame-view hierarchies to MvpView.
 */
package com.brisatix.weather.forecast.network.base;

public interface BaseView extends MvpView {
	
}
