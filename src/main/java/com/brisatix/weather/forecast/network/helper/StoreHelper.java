/*
 * Opens the app's store listing, the developer page or the paid version's listing, and shares the
 * app's store link. Each open method first tries the store's own URI scheme. If no activity
 * handles that, it retries the same intent with the web address, and a second failure is silently
 * dropped. shareApp builds one send intent per known share target and offers them in a chooser.
 */
package com.brisatix.weather.forecast.network.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoreHelper {

    //rate app
    public static void rateApp(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the activity start from a context that is not an Activity, such as the
        // application context.
        rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            rateIntent.setData(Uri.parse("market://details?id=com.weatherwidget.meteowether"));
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.weatherwidget.meteowether"));
                context.startActivity(rateIntent);
            } catch (Exception e2) {
            }
        }
    }

    //open developer page
    public static void openDeveloperPage(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            rateIntent.setData(Uri.parse("market://developer?id=Sample+Apps"));
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps"));
                context.startActivity(rateIntent);
            } catch (Exception e2) {
            }
        }
    }

    //open pro version
    public static void openProVersion(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            rateIntent.setData(Uri.parse("market://details?id=com.weatherwidget.meteowether.pro"));
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.weatherwidget.meteowether.pro"));
                context.startActivity(rateIntent);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * share
     */
    public static void shareApp(Context context) {
        if (context != null) {
            List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = null;
            // Each keyword is matched as a substring of package and activity names, so it can
            // select any installed app whose names contain it; a keyword with no match adds
            // nothing.
            String[] lstApp = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};
            for (String app : lstApp) {
                shareIntent = buildShareIntent(context, app);
                if (shareIntent != null)
                    targetShareIntents.add(shareIntent);
            }
            if (!targetShareIntents.isEmpty()) {
                try {
                    // The first intent becomes the chooser's main target, and the rest go in as
                    // initial intents, so the chooser offers just these apps. remove(0) takes the
                    // first one out before the rest are copied. If nothing matched, no chooser is
                    // shown.
                    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                    context.startActivity(chooserIntent);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns an ACTION_SEND intent pinned to the first activity whose package or class name
     * contains app, ignoring case, carrying a subject and the store link as text. Returns null
     * when no activity matches.
     */
    private static Intent buildShareIntent(Context context, String app) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        boolean found = false;
        if (app.equals("gmail")) {
            // The mail keyword queries with a wildcard MIME type, so mail apps that don't register
            // for plain text are still found; every other keyword queries text/plain.
            intent.setType("*/*");
        } else {
            intent.setType("text/plain");
        }
        List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!targets.isEmpty()) {
            Iterator<ResolveInfo> i = targets.iterator();
            while (i.hasNext()) {
                ResolveInfo info = i.next();
                if (info.activityInfo.packageName.toLowerCase().contains(app)
                        || info.activityInfo.name.toLowerCase().contains(app)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.weatherwidget.meteowether");
                    intent.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
        }
        return found ? intent : null;
    }
}
