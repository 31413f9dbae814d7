/*
 * Reads screen metrics: width and height in pixels from the default display, and the status bar
 * height from the system's dimension resource, each returning 0 for a null context.
 */
package com.brisatix.weather.forecast.network.helper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    public static int getScreenWidth(Context cxt) {
        if (cxt == null)
            return 0;
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics matrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(matrics);
        return matrics.widthPixels;
    }

    public static int getScreenHeight(Context cxt) {
        if (cxt == null)
            return 0;
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics matrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(matrics);
        return matrics.heightPixels;
    }

    public static int getStatusBarHeight(Context cxt) {
        int result = 0;
        if (cxt == null)
            return 0;
        int resourceId = cxt.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such resource, so the result then stays
        // 0.
        if (resourceId > 0) {
            result = cxt.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
