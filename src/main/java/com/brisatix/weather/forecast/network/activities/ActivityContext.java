/*
 * Holds the activity last passed to setInstance through a weak reference, so that static code can
 * reach a Context without keeping a finished activity alive. getInstance returns null before any
 * call to setInstance and after the activity is collected.
 */
package com.brisatix.weather.forecast.network.activities;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

// The activity on screen: set by base.BaseActivity when one is created or resumed
public class ActivityContext {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    public static Context getInstance() {
        return current.get();
    }

    public static void setInstance(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
