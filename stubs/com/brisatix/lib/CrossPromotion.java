// Plain stand-in for the maker's cross-promotion service (an online service, not rebuilt):
// init shows nothing and never fails; it only logs that no promotion is available.
package com.brisatix.lib;

import android.app.Activity;
import android.util.Log;

public class CrossPromotion {

    public static void init(Activity activity) {
        Log.d("CrossPromotion", "no promotion service for " + activity.getPackageName());
    }
}
