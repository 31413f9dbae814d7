/*
 * Application object that owns the single Volley request queue and keeps a static reference to
 * itself. onCreate records that reference, installs MultiDex and copies the app name and version
 * name into static fields of FeedbackConfig and AppState. Requests go through addToRequestQueue,
 * which tags each one so a group can later be cancelled by tag. The queue is created on first use.
 */
package com.brisatix.weather.forecast.network.network;

import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.utility.DebugLog;
import com.weatherwidget.meteowether.R;

public class BaseApplication extends MultiDexApplication {
    public static final String tag = BaseApplication.class.getSimpleName();

    private RequestQueue requestQueue;

    private static BaseApplication instance;
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    /**
     * After onCreate this returns the object the system created, and the queue methods depend on
     * that object's application context.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class name, so every request carries a tag that
        // cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? BaseApplication.tag : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiDex.install(this);
        FeedbackConfig.appName = getString(R.string.app_name);
        try {
            // A failed lookup is only logged, and AppState.versionName keeps its previous value.
            AppState.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
