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
    public BarChartItem(int progressS, int minS, int maxS){
        this.progress = progressS;
        this.min = minS;
        this.max = maxS;
    }
}
