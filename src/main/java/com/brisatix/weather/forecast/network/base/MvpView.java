package com.brisatix.weather.forecast.network.base;

/**
 * Marker interface for views that a presenter can attach to.
 */
public interface MvpView {
	
}
