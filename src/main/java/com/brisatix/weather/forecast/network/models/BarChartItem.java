package com.brisatix.weather.forecast.network.models;

/**
 * Item of bar chart
 * Custom model for chart item
 */
public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    /**
     * progressMax is not set here and stays 0 unless assigned afterwards.
     */
    public BarChartItem(int progress, int min, int max){
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
