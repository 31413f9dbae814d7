/*
 * Checks and requests runtime permissions through the support library, using one shared instance
 * that holds no state.
 */
package com.brisatix.weather.forecast.network.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static PermissionHelper instance;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context) {
        int peemissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return peemissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A context that is not an Activity is ignored, because a request needs an activity to show
     * the dialog. The answer arrives in that activity's onRequestPermissionsResult.
     */
    public void requestPhoneStatePermission(Context context) {
        if (context instanceof Activity) {
            String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
            // request code for the phone state permission
            ActivityCompat.requestPermissions(((Activity) context), permissions, 1010);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int checkFinePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int checkCoarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse location must be granted; holding only coarse location returns
        // false.
        return checkFinePermission == PackageManager.PERMISSION_GRANTED && checkCoarsePermission == PackageManager.PERMISSION_GRANTED;
    }
}
