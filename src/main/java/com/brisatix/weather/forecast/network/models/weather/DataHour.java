package com.brisatix.weather.forecast.network.models.weather;

// forecast.io "hourly.data[]" (one hour): the same data point fields as "currently"
public class DataHour extends Currently {
}
