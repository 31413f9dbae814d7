// Stand-in for the maker's rate-dialog helper: asks for a store rating when the user leaves the
// app; leaving through one of its buttons sets the finish flag that MainActivity polls.
package com.brisatix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class RateHelper {
    private static final String PREFS = "com.brisatix.lib.RATE_PREF";
    private static boolean finishRequested = false;
    private static WeakReference<Activity> shownFor = new WeakReference<>(null);

    public static boolean isFinishRequested() {
        return finishRequested;
    }

    public static void setFinishRequested(boolean requested) {
        finishRequested = requested;
    }

    /**
     * Counts each call in SharedPreferences and shows the dialog once per activity, from call
     * minCalls + 1 on, until the user rated, declined or sent feedback. Returns true when
     * shown. Rate, No thanks and Feedback leave the app (finish flag); cancelling stays.
     */
    public static boolean showRateDialog(final Activity activity, int minCalls, final String email,
                                         final String subject) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        int calls = prefs.getInt("calls", 0) + 1;
        prefs.edit().putInt("calls", calls).apply();
        if (prefs.getBoolean("done", false) || shownFor.get() == activity || calls <= minCalls || activity.isFinishing()) {
            return false;
        }
        shownFor = new WeakReference<>(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leave(prefs);
                        openStore(activity);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leave(prefs);
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leave(prefs);
                        EmailSender.send(activity, email, subject, "");
                    }
                })
                .show();
        return true;
    }

    private static void leave(SharedPreferences prefs) {
        prefs.edit().putBoolean("done", true).apply();
        finishRequested = true;
    }

    private static void openStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException e2) {
                // no browser either: nothing to open
            }
        }
    }
}
