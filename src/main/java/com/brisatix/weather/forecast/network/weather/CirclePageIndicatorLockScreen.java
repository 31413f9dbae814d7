/*
 * Adds no behaviour: both constructors pass straight to CirclePageIndicator, so measuring, drawing
 * and page tracking are the same.
 */
package com.brisatix.weather.forecast.network.weather;

import android.content.Context;
import android.util.AttributeSet;

// The page dots of the lock screen: the home screen's indicator under the name its layout uses
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {
    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor, so it must stay.
     */
    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
