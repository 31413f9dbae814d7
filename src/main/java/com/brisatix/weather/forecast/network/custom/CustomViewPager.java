/*
 * A ViewPager subclass that adds no behaviour. Both constructors only pass their arguments
 * through; layout inflation uses the two-argument one.
 */
package com.brisatix.weather.forecast.network.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// The home screen's address pager (activity_home's "pager")
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
