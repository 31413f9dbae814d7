// Stand-in for the maker's com.utility logging helper: writes to android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
