/*
 * Runs the weather home screen: it keeps a list of saved addresses, with an advertisement entry
 * moved to its end, and shows them as pages in a view pager. The current location comes from a
 * location service broadcast or from an IP lookup whose result arrives in onSuccess or onFailure.
 * Each of those paths rebuilds addressList, then either creates the pager adapter or notifies the
 * existing one. Receivers registered in onCreate and unregistered in onDestroy react to
 * connectivity, locale, location, lock-screen and minute-tick events. The toolbar, navigation
 * drawer, lock toggle, ads, exit dialog and back handling share the fragment back stack and the
 * drawer's static state to decide what each tap does.
 */
package com.brisatix.weather.forecast.network;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.brisatix.lib.CrossPromotion;
import com.brisatix.lib.RateHelper;
import com.brisatix.weather.forecast.network.activities.MyLocationActivity;
import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.adapter.WeatherPagerAdapter;
import com.brisatix.weather.forecast.network.base.BaseActivity;
import com.brisatix.weather.forecast.network.custom.CustomViewPager;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.fragments.DailyForecastFragment;
import com.brisatix.weather.forecast.network.fragments.HomeWeatherFragment;
import com.brisatix.weather.forecast.network.fragments.HourlyForecastFragment;
import com.brisatix.weather.forecast.network.fragments.HourlyWeatherFragment;
import com.brisatix.weather.forecast.network.fragments.NavigationDrawerFragment;
import com.brisatix.weather.forecast.network.helper.AdHelper;
import com.brisatix.weather.forecast.network.helper.CityStore;
import com.brisatix.weather.forecast.network.helper.DisplayUtils;
import com.brisatix.weather.forecast.network.helper.LockScreenHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.helper.layout.LayoutSizes;
import com.brisatix.weather.forecast.network.models.FamousCity;
import com.brisatix.weather.forecast.network.models.LocationNetwork;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.brisatix.weather.forecast.network.network.BaseApplication;
import com.brisatix.weather.forecast.network.network.LocationFinder;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.service.LocationService;
import com.brisatix.weather.forecast.network.service.NotificationService;
import com.brisatix.weather.forecast.network.service.ServiceLockScreen;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.brisatix.weather.forecast.network.weather.CirclePageIndicator;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.brisatix.weather.forecast.network.weather.SafeClickListener;
import com.brisatix.weather.forecast.network.weather.SettingsChangeListener;
import com.brisatix.weather.forecast.network.weather.pager.AddressPageChangeListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the drawer's item callback and as a settings listener that swaps the lock icon;
 * onSuccess, onFailure and onErrorResponse override the base activity's network callbacks.
 */
public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, SettingsChangeListener {
    /**
     * Assigned to the live activity in onCreate and never cleared in onDestroy, so it keeps
     * pointing at the last created instance.
     */
    public static MainActivity instance;
    /**
     * Found in initViews; lockScreenReceiver calls its onResume when it is non-null so the
     * drawer's own controls follow the stored lock flag.
     */
    public static NavigationDrawerFragment drawerFragment;
    private WeatherPagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog;
    /**
     * Read from KEY_CURRENT_LOCATION only in loadAddresses, where it decides whether a missing
     * current address triggers an IP lookup.
     */
    private boolean currentLocationEnabled;
    /**
     * Set by setHomeImage and 0 until then; setSearchBackground falls back to bg1 while it is 0.
     */
    private int backgroundResId;
    /**
     * Remembered by setToolbarTitle so that leaving the back stack can put the root title back.
     */
    private String currentTitle;
    /**
     * Told about lock-screen changes from the home toggle and the overlay-permission result; it
     * must be set through setSettingsChangeListener before either of those runs, because it is
     * called without a null check.
     */
    private SettingsChangeListener lockListener;
    private ConnectivityManager connectivityManager;
    /**
     * Comes from the launch intent extra KEY_LOCATION_WIDGET; after the pager is built,
     * moveToAddress jumps to the address with this formatted name while hasWidget is true.
     */
    private String widgetLocation;
    private AlertDialog networkDialog;
    /**
     * Its isLocating check in requestLocationByIp keeps a second IP lookup from starting while one
     * is still running.
     */
    private LocationFinder ipLocator;
    private InterstitialAd interstitialAd;
    /**
     * Cleared when the user taps the location icon, so a later location update no longer jumps
     * back to the widget's address.
     */
    private boolean hasWidget;
    public HourlyForecastFragment hourlyForecastFragment;
    public DailyForecastFragment dailyForecastFragment;
    public HourlyWeatherFragment hourlyWeatherFragment;
    /**
     * Created on the first startTitleMarquee call and reused afterwards so pending marquee posts
     * can be removed.
     */
    Handler titleHandler;
    private AddressPageChangeListener pageChangeListener;
    private CirclePageIndicator pageIndicator;
    private Toolbar toolbar;
    private LinearLayout llTitleToolbar;
    private LinearLayout llLocation;
    private LinearLayout llLockHome;
    private RelativeLayout rlOptionHome;
    private TextView tvTitle;
    private TextView tvLockHome;
    private ImageView ivHome;
    private ImageView ivLocation;
    private ImageView ivGiftHome;
    private ImageView ivLockHome;
    private CustomViewPager viewPager;
    /**
     * Shared with the pager adapter and the page-change listener; paths that clear and refill it
     * in place notify the existing adapter, while reloadAddresses swaps in a new list and builds a
     * new adapter around it.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private boolean lockScreenEnabled = false;
    private boolean firstSettings = false;
    /**
     * Set by the location icon; the first location result that finds at least two entries consumes
     * it and switches to page 1. Cancelling the low-accuracy dialog or denying the permission
     * clears it.
     */
    private boolean locationRequestedByUser = false;
    private boolean dataLoaded = false;
    private int counter = 0;
    /**
     * This is set by localeReceiver and read in onRestoreInstanceState of the recreated instance.
     */
    public static volatile boolean localeChanged = false;
    /**
     * Turned false at the start of onDestroy; onSuccess and onFailure ignore IP results once it is
     * false.
     */
    public volatile boolean isActive = true;
    /**
     * Nulled by finishCheckRunnable after it finishes the activity, which is how onDestroy knows
     * the poll has ended.
     */
    private Handler finishHandler = new Handler();
    /**
     * Counts reload attempts after gift-ad failures; it is capped at 3 and reset on close or when
     * the cap is reached.
     */
    private int giftAdRetryCount = 0;
    private int interstitialRetryCount = 0;
    /**
     * Grows by one each time a loaded interstitial is considered on back navigation;
     * showInterstitialAd uses it modulo 3.
     */
    private int backNavigationCount = 0;

    /**
     * Switches the title from end-ellipsis to marquee scrolling; a repeat limit of -1 makes the
     * marquee repeat without end. It runs 3 seconds after startTitleMarquee posts it.
     */
    Runnable marqueeRunnable = () -> {
        tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvTitle.setMarqueeRepeatLimit(-1);
        tvTitle.setSingleLine(true);
        tvTitle.setFocusable(true);
    };

    // Polls until the rate dialog asks the app to close
    private Runnable finishCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked every 100 ms; the flag is reset before finishing so that a later instance
            // does not finish at once on its first check.
            if (RateHelper.isFinishRequested()) {
                RateHelper.setFinishRequested(false);
                finishHandler.removeCallbacks(finishCheckRunnable);
                finishCheckRunnable = null;
                finishHandler = null;
                finish();
            } else {
                // Reposts itself, so polling goes on until the flag is set or onDestroy removes
                // the callback.
                finishHandler.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Listens for the location service's broadcast action and rebuilds the pages from the stored
     * address list.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes down the "detecting" progress shown by the location icon or by the return from
            // location settings.
            dismissProgressDialog();
            List<Address> addresses = ApplicationModules.getAddressList(context);
            addressList.clear();
            addressList.addAll(addresses);
            moveAdToEnd(addressList);
            // If the broadcast arrives before the one-second delayed setup in initViews, the pager
            // is built here; that delayed setup still runs later and builds it again.
            if (pagerAdapter == null) {
                setUpViewPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // The user-requested flag is consumed here, as in onSuccess, so later broadcasts
            // leave the page alone.
            if (viewPager != null && addressList.size() >= 2 && locationRequestedByUser) {
                locationRequestedByUser = false;
                viewPager.setCurrentItem(1);
            }
            // Page 1 holds the first address, so refreshing it makes that page show the newly
            // located place.
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.refreshFragment(1);
            }
        }
    };

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the change; the restart happens in onRestoreInstanceState of the
            // instance the system recreates.
            localeChanged = true;
        }
    };

    /**
     * Receives connectivity changes; this broadcast is sticky, so registering for it also delivers
     * the current state soon after onCreate.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exception while checking leaves connected false, so the offline branch runs.
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (connected) {
                    // The offline dialog from showNetworkDialog is closed once connectivity is
                    // back.
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    loadAds();
                    boolean currentLocationOn = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // With the current-location setting on and no stored current address, an IP
                    // lookup with a progress dialog fills the gap; otherwise the pager is rebuilt
                    // from the stored list.
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocationOn) {
                        requestLocationByIp(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    // Going offline drops any progress dialog, because no location result may
                    // arrive to dismiss it.
                    dismissProgressDialog();
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.network_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors the stored KEY_LOCK_SCREEN flag on the home lock icon whenever the lock
            // screen changes elsewhere.
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                ivLockHome.setImageResource(R.drawable.ic_lock_home);
            } else {
                ivLockHome.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };

    /**
     * ACTION_TIME_TICK is sent once a minute and only reaches receivers registered in code; the
     * work is handed to AppState.timeUpdater, which onCreate sets.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.timeUpdater.onTimeTick();
        }
    };

    public void setSettingsChangeListener(SettingsChangeListener listener) {
        lockListener = listener;
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle starts the base class without restoring
        // previous state.
        super.onCreate(null);
        instance = this;
        // The drawer's toggles remember the user's choice (saved, and told to the open screens)
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", this);
        setContentView(R.layout.activity_home);
        UtilsLib.preventCrashError(this);
        ipLocator = new LocationFinder(this);
        // Layout sizes are set before the views and fragments that read LayoutSizes are created.
        initLayoutSizes();
        // True until a GPS-settings prompt has been shown once; each branch that shows that prompt
        // from onCreate or the permission result stores it as false.
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.weatherwidget.meteowether.unlock"));
        // The same five receivers are unregistered in onDestroy; registering one more here needs a
        // matching unregister there.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // The minute tick moves the clock of the weather pages
        AppState.timeUpdater = () -> {
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                if (page instanceof HomeWeatherFragment) ((HomeWeatherFragment) page).onWeatherDataChanged();
            }
        };
        // Seeds the famous-city table before any screen can search it.
        loadFamousCities();
        // Location work starts here only when online: with permission and GPS off on a first run,
        // the GPS prompt is shown once; otherwise the service starts. Without permission the
        // request is made and the answer comes to onRequestPermissionsResult.
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        // Starts or stops the lock-screen service to match the stored flag on every launch.
        updateLockScreenService();
        // Must be set before openWifiSettingsIfOffline can run, which the network dialog in
        // initViews may trigger.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        // Ads and cross promotion wait 1.5 seconds and are skipped if offline; networkReceiver
        // calls loadAds again when connectivity returns.
        new Handler().postDelayed(() -> {
            if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                initCrossPromotion();
                loadAds();
            }
        }, 1500L);
        WeatherUtils.loadBackground(this, R.drawable.bg1, ivHome);
    }

    /**
     * Warns when GPS is on but the location mode is not high accuracy, yet starts the location
     * service either way; the return value is always true.
     */
    public boolean startLocationService() {
        if (!isHighAccuracyMode() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        startService(new Intent(this, LocationService.class));
        return true;
    }

    /**
     * On KitKat and later, only LOCATION_MODE_HIGH_ACCURACY counts; a missing setting is read as 0
     * and so as false. For example, battery-saving mode returns false. Older versions return true
     * whenever any provider is allowed.
     */
    public boolean isHighAccuracyMode() {
        boolean highAccuracy = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = 0;
            }
            if (locationMode == 0 || locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                highAccuracy = false;
            }
        } else if (TextUtils.isEmpty(Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED))) {
            highAccuracy = false;
        }
        return highAccuracy;
    }

    /**
     * Not cancelable, so the user must pick a button: Cancel clears the user request and the
     * progress dialog, while Settings opens location settings, whose return is handled under 116
     * in onActivityResult.
     */
    private void showLowAccuracyDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                locationRequestedByUser = false;
                dismissProgressDialog();
            }
        }).positiveText(R.string.settings).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        }).build().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.activate();
        // Resyncs the lock icon, since the flag may have changed in settings or the lock screen
        // while this screen was hidden.
        updateLockIcon();
        // The adapter exists only after setUpViewPager, so the first resume before the delayed
        // setup skips this.
        if (pagerAdapter != null) {
            pagerAdapter.updateFragmentAddress(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.deactivate();
    }

    @Override
    protected void onStop() {
        // Hides the soft keyboard so it does not stay up over other apps after the screen goes
        // away.
        WeatherUtils.showKeyboard(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first so that IP callbacks arriving during or after teardown are ignored by
        // onSuccess and onFailure.
        isActive = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        // Ends the wait for the rate dialog's finish request (finishHandler is null once it came)
        if (finishHandler != null) finishHandler.removeCallbacks(finishCheckRunnable);
        super.onDestroy();
    }

    /**
     * Header height is the status bar height passed through UtilsLib.convertPixelsToDp plus 35;
     * for example, if that call returns 24 the header is 59. The content height is fixed at 220.
     */
    private void initLayoutSizes() {
        int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());
        LayoutSizes.headerHeight = (int) UtilsLib.convertPixelsToDp(getContext(), statusBarHeight) + 35;
        LayoutSizes.contentHeight = 220;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so the notification schedule is set again on
        // every start.
        scheduleNotification();
    }

    public void scheduleNotification() {
        // Only with KEY_NOTIFICATION_ONGOING on: the alarm first fires at the current time and
        // then every half hour, and the service is also started at once. FLAG_CANCEL_CURRENT
        // cancels any earlier PendingIntent for this service before a new one is made.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    // Restarts the activity after a locale change instead of restoring the old state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            // Reset before restarting so that the new instance does not restart again.
            localeChanged = false;
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing task, so the new instance
            // starts alone and loads its strings in the new locale.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Does nothing offline; online it replaces all five ad objects, and it runs again on each
     * connectivity broadcast that finds a network.
     */
    private void loadAds() {
        if (UtilsLib.isNetworkConnect(getContext())) {
            loadBannerAd();
            loadGiftAd();
            loadExitAd();
            loadFragmentBannerAd();
            loadInterstitialAd();
        }
    }

    private void loadBannerAd() {
        // The listener reads AppState.bannerAd when the callback runs, so the banner is shown only
        // when a load succeeds and is hidden when it fails.
        AppState.bannerAd = AdHelper.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppState.bannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppState.bannerAd.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadFragmentBannerAd() {
        AppState.fragmentBannerAd = AdHelper.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppState.fragmentBannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppState.fragmentBannerAd.setVisibility(View.VISIBLE);
                // Once the shared fragment banner loads, the daily and hourly forecast fragments
                // that already exist are told to place it.
                if (dailyForecastFragment != null) {
                    dailyForecastFragment.setupBanner();
                }
                if (hourlyForecastFragment != null) {
                    hourlyForecastFragment.setupBanner();
                }
            }
        });
    }

    private void loadGiftAd() {
        // The gift icon stays hidden until this interstitial reports loaded.
        ivGiftHome.setVisibility(View.GONE);
        AppState.giftAd = AdHelper.createInterstitialAd(getContext());
        AppState.giftAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ivGiftHome.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                ivGiftHome.setVisibility(View.GONE);
                // After the ad closes, the retry count is reset and a fresh ad loads, so the icon
                // comes back when it is ready.
                giftAdRetryCount = 0;
                AppState.giftAd.loadAd(AdHelper.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ivGiftHome.setVisibility(View.GONE);
                // Retries are capped: failures at counts 0, 1 and 2 reload, and the failure at
                // count 3 resets to 0 and stops, which gives four attempts in all.
                if (giftAdRetryCount < 3) {
                    AppState.giftAd.loadAd(AdHelper.adRequest);
                    giftAdRetryCount++;
                } else {
                    giftAdRetryCount = 0;
                }
            }
        });
    }

    /**
     * Each call builds a new InterstitialAd and replaces the field, so both a retry and the reload
     * after closing start from a fresh object.
     */
    private void loadInterstitialAd() {
        if (UtilsLib.isNetworkConnect(getContext())) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialRetryCount = 0;
                }

                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Same cap as the gift ad: at most three reloads after failures, then the
                    // count returns to 0 and loading stops until the next call.
                    if (interstitialRetryCount < 3) {
                        loadInterstitialAd();
                        interstitialRetryCount++;
                    } else {
                        interstitialRetryCount = 0;
                    }
                }
            });
            interstitialAd.loadAd(AdHelper.adRequest);
        }
    }

    /**
     * Only the GPS provider is checked, so network-only location counts as off.
     */
    public boolean isGpsEnabled() {
        boolean providerEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + providerEnabled);
        return providerEnabled;
    }

    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        // Opens location settings with request code 116; onActivityResult then starts the service
        // if GPS came on, or falls back to IP.
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 116);
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            // Cancel falls back to the IP lookup with progress when the user asked for a location,
            // and otherwise still starts the location service.
            if (locationRequestedByUser) {
                requestLocationByIp(true);
            } else {
                startService(new Intent(MainActivity.this, LocationService.class));
            }
            dialog.dismiss();
        });
        // Not cancelable, so one of the two buttons always decides the next step.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissions.REQUEST_LOCATION:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        // The first-settings flag is stored as false so this GPS prompt is not
                        // shown again from onCreate.
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                        break;
                    }
                    startLocationService();
                    break;
                }
                // Denial clears the user request and falls back to the IP lookup.
                locationRequestedByUser = false;
                requestLocationByIp(true);
                break;
            case 1010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                // Request code 1010 only reports a denial with a toast; a grant needs no action
                // here.
                UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when there was no connected network and Wi-Fi settings were opened; the
     * return from them is handled under 115 in onActivityResult.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean openedSettings;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            openedSettings = false;
        } else {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            openedSettings = true;
        }
        return openedSettings;
    }

    private void updateLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreen();
        } else {
            stopLockScreen();
        }
    }

    private void startLockScreen() {
        startService(new Intent(this, ServiceLockScreen.class));
        // Besides starting the service, LockScreenHelper is enabled when it reports itself off.
        if (!LockScreenHelper.getInstance().isEnabled(getContext())) {
            LockScreenHelper.getInstance().enable(getContext());
        }
    }

    private void stopLockScreen() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    private void initCrossPromotion() {
        try {
            CrossPromotion.init(this);
        } catch (Exception e) {
            try {
                // Failures from cross promotion are only logged, so they never stop the screen
                // from loading.
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void showProgressDialog(String message) {
        try {
            // Any earlier dialog is removed first so only one progress dialog is ever tracked; it
            // cannot be cancelled by the user and stays until dismissProgressDialog runs.
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the list only; the pager is built later by the delayed setup in initViews.
     */
    private void loadAddresses() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        moveAdToEnd(addressList);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Online with the current-location setting on, a missing current address or one without
        // geometry starts an IP lookup. Offline, the network dialog is shown. Online with the
        // setting off, nothing more happens.
        if (WeatherUtils.isNetworkAvailable(this) && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationByIp(true);
            }
        } else if (!WeatherUtils.isNetworkAvailable(this)) {
            showNetworkDialog();
        }
    }

    private void requestLocationByIp(boolean showProgress) {
        // Skipped while a lookup is in progress or when offline; results of type
        // CURRENT_LOCATION_IP are handled in onSuccess and onFailure.
        if (!ipLocator.isLocating() && WeatherUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocator.locate(getContext());
        }
    }

    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            openWifiSettingsIfOffline();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        // Kept in networkDialog so that networkReceiver and the 115 result can close it when
        // connectivity returns; each call replaces the earlier reference.
        networkDialog = builder.create();
        networkDialog.show();
    }

    private void setUpViewPager() {
        try {
            // Builds a new adapter over the current list on every call, so this is also how a
            // replaced list reaches the pager.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            // The indicator radius is 5 dp turned into pixels; for example, density 2.0 gives 10
            // px.
            pageIndicator.setRadius(5.0F * getResources().getDisplayMetrics().density);
            pageChangeListener = new AddressPageChangeListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // At least two entries means one real address plus the advertisement, so page 1 starts
            // on the first address.
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    private void moveToAddress(String formattedAddress) {
        if (viewPager != null) {
            for (int i = 0; i < addressList.size(); i++) {
                // Matching ignores case and takes the first hit; a null name never matches, so the
                // page stays where it is.
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(formattedAddress)) {
                    // Pages are offset by one from the address list
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        }
    }

    public void reloadAddresses() {
        // Builds a fresh list and replaces the field, unlike the in-place refills, then rebuilds
        // the pager and repeats the widget jump.
        ArrayList<Address> list = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
        moveAdToEnd(list);
        if (list != null) {
            addressList = list;
            setUpViewPager();
            if (hasWidget) {
                moveToAddress(widgetLocation);
            }
        }
    }

    private void initViews() {
        boolean currentLocationOn = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Runs before the pager views are looked up, so it can only prepare data or show the
        // offline dialog.
        loadAddresses();
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        // The pager is set up one second later, after the views below exist; the widget jump has
        // to follow that setup, or there would be no pages to move to.
        new Handler().postDelayed(() -> {
            setUpViewPager();
            if (hasWidget) {
                moveToAddress(widgetLocation);
            }
        }, 1000L);
        llLocation = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        rlOptionHome = (RelativeLayout) findViewById(R.id.rl_option_home);
        llTitleToolbar = (LinearLayout) findViewById(R.id.llTitleToolbar);
        ivHome = (ImageView) findViewById(R.id.ivHome);
        ivLocation = (ImageView) findViewById(R.id.ivLocation);
        ivGiftHome = (ImageView) findViewById(R.id.iv_gift_home);
        ivLockHome = (ImageView) findViewById(R.id.iv_lock_home);
        llLockHome = (LinearLayout) findViewById(R.id.ll_lock_home);
        tvLockHome = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.txt_advertisement));
        tvTitle.setSelected(true);
        ivGiftHome.setVisibility(View.GONE);
        // The static drawerFragment is set here, and the same fragment's drawerLayout is used by
        // every back and navigation path below.
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        drawerFragment.setListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080 px wide screen gives an 864 px drawer, since integer division drops
        // any fraction.
        int widthPixels = metrics.widthPixels;
        assert drawerView != null;
        // The drawer takes 80% of the screen width
        drawerView.getLayoutParams().width = widthPixels * 8 / 10;
        // The location icon shows only while the current-location setting is on;
        // refreshAddressList and resetToolbarOptions apply the same rule later.
        if (currentLocationOn) {
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
        drawerFragment.setUpDrawer(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View view) {
                // The pager ignores clicks while the drawer is open and takes them again once it
                // closes.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        toolbar.setNavigationOnClickListener(view -> onNavigationClick());
        llTitleToolbar.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Taps are ignored while the drawer is open; online, the location list opens with
                // code 110 and the drawer stays locked closed until back navigation unlocks it.
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(intent, 110);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNetworkDialog();
                    }
                }
            }
        });
        assert llLocation != null;
        ivLocation.setOnClickListener(view -> {
            // A manual request drops the widget jump and marks the request, so the next location
            // result switches to page 1.
            hasWidget = false;
            locationRequestedByUser = true;
            if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    // With GPS on, the progress dialog waits for the location broadcast; with GPS
                    // off, the settings prompt decides between settings and the IP fallback.
                    if (isGpsEnabled()) {
                        showProgressDialog(getString(R.string.alert_detecting_data));
                        startLocationService();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(getContext());
                }
            } else {
                showNetworkDialog();
            }
        });
        ivGiftHome.setOnClickListener(view -> {
            // Offline, a tap opens Wi-Fi settings instead of the ad.
            if (WeatherUtils.isNetworkAvailable(getContext())) {
                showGiftAd();
            } else {
                openWifiSettingsIfOffline();
            }
        });
        llLockHome.setOnClickListener(view -> {
            // The current flag is read again from storage on each tap instead of trusting the
            // field, since other screens may have changed it.
            lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
            AppState.lockScreenFromSettings = false;
            if (!lockScreenEnabled) {
                // Turning the lock screen on needs overlay permission; without it the permission
                // is requested and the setting stays off.
                if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                    ivLockHome.setImageResource(R.drawable.ic_lock_home);
                    lockListener.onSettingChanged(true, "LOCK_HOME");
                    Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockScreen();
                } else {
                    WeatherUtils.requestOverlayPermission(MainActivity.this);
                }
            } else {
                // Turning it off always asks for confirmation first.
                showTurnOffLockScreenDialog();
            }
        });
        updateLockIcon();
    }

    public TextView getLockHomeTextView() {
        return tvLockHome;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Goes through handleBack, so the up arrow follows the same back-stack, drawer and exit
        // rules as the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void showTurnOffLockScreenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        // Turning off stores the flag, swaps the icon, tells the listener and stops the service;
        // Keep closes the dialog and changes nothing.
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
            ivLockHome.setImageResource(R.drawable.ic_unlock_home);
            lockListener.onSettingChanged(false, "LOCK_HOME");
            stopLockScreen();
        });
        builder.setNegativeButton(getString(R.string.txt_keep), (dialog, which) -> {
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateLockIcon() {
        // Refreshes the field as well as the icon from stored preferences.
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            ivLockHome.setImageResource(R.drawable.ic_lock_home);
        } else {
            ivLockHome.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLocationClickable(boolean clickable) {
        llLocation.setClickable(clickable);
        llTitleToolbar.setClickable(clickable);
    }

    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * The text is shown first and stored after, so currentTitle always holds the last title that
     * was set.
     */
    public void setToolbarTitle(String title) {
        tvTitle.setText(title);
        startTitleMarquee();
        currentTitle = title;
    }

    // Shows the title ellipsized first and starts scrolling it after a delay
    public void startTitleMarquee() {
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setSingleLine(true);
        tvTitle.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        // Removing the pending post first means quick title changes restart the 3-second wait
        // instead of running the marquee several times.
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000L);
    }

    /**
     * Leaves only the background visible; handleBack and onNavigationClick show the pager and
     * options row again when they pop the back stack.
     */
    @TargetApi(16)
    public void showBackgroundOnly(int resId) {
        ivHome.setBackgroundResource(resId);
        ivLocation.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        rlOptionHome.setVisibility(View.GONE);
    }

    public void setSearchBackground(boolean isSearching) {
        if (!isSearching) {
            if (backgroundResId != 0) {
                ivHome.setBackgroundResource(backgroundResId);
            } else {
                ivHome.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            // The search background is fixed; leaving search goes back to the last home image or
            // to bg1.
            ivHome.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    public void setHomeImage(int resId) {
        // Remembered so that setSearchBackground and onNavigationClick can put it back later.
        backgroundResId = resId;
        ivHome.setImageResource(resId);
    }

    // The toolbar's location entry, hidden by the weather pages when four places are saved
    public View getAddLocationButton() {
        return llLocation;
    }

    // Set by the weather pages once a page has its data (from the cache or the network)
    public void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked by its own if, one after another, and super is called at
        // the end for every result.
        boolean currentLocationOn = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Return from Wi-Fi settings opened by openWifiSettingsIfOffline.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentLocationOn
                        && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // && binds tighter than ||, so a current address with geometry, or the setting
                // turned off, leads to a refresh of the visible page only. Otherwise GPS or the IP
                // lookup is used to find the place.
                if (currentAddress != null && currentAddress.getGeometry() != null || !currentLocationOn) {
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationEnabled(getContext())
                        && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    startLocationService();
                } else {
                    requestLocationByIp(true);
                }
            } else {
                showNetworkDialog();
            }
        }
        // Result from the location list opened with 110: a changed list rebuilds the pages and
        // notifies weather listeners, and a chosen address moves the pager to it.
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressList();
                setUpViewPager();
                WeatherUtils.notifyWeatherChanged(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                moveToAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // Return from location settings opened with 116: with GPS now on the service starts under
        // a progress dialog, and otherwise the IP lookup runs.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationByIp(true);
            }
        }
        // Overlay-permission outcome: granted turns the lock screen on just as the home toggle
        // does, and not granted tells the listener it is off.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockListener.onSettingChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                ivLockHome.setImageResource(R.drawable.ic_lock_home);
                lockListener.onSettingChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreen();
            }
            updateLockIcon();
        }
        // Radar results only count with RESULT_OK and an ADDRESS_NAME extra; the pager then moves
        // to that name.
        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null
                && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressList();
                setUpViewPager();
                WeatherUtils.notifyWeatherChanged(this);
            }
            moveToAddress(data.getExtras().getString("ADDRESS_NAME"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshAddressList() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        moveAdToEnd(addressList);
        // A first entry that is the current address without geometry still needs a position, so an
        // IP lookup starts.
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Clearing the field lets later calls tell that no dialog is up.
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback used after a failed IP lookup: the list comes from Preference instead of
     * ApplicationModules, with the ad entry added before the pager is rebuilt.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            addressList.clear();
            if (Preference.getAddressList(this) != null) {
                addressList.addAll(Preference.getAddressList(this));
            }
            moveAdToEnd(addressList);
            setUpViewPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Any request error also takes down the progress dialog so the screen does not stay
        // blocked.
        dismissProgressDialog();
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String message) {
        super.onFailure(requestType, errorCode, message);
        // Only the IP lookup matters here, and only while the activity is alive.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isActive) {
            dismissProgressDialog();
            Address savedAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), getContext());
            // A stored address with geometry is kept as it is; without one, the saved list is
            // shown and the failure message appears as a toast.
            if (savedAddress == null || savedAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, message);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isActive
                    && response.contains("country_code")) {
                ivLocation.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(response);
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                }
                try {
                    // The name is city and country joined by a comma, for example Paris,France,
                    // and the geometry holds the looked-up latitude and longitude.
                    currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(),
                            locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                    // The current-location setting is turned on only when the address was built
                    // without error.
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                } catch (Exception e) {
                    // If building the address fails, for example because parsing returned null,
                    // the address keeps its old name or gets the generic current-location label;
                    // it is still saved by the line after this block.
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                addressList.clear();
                addressList.addAll(ApplicationModules.getAddressList(getContext()));
                moveAdToEnd(addressList);
                dismissProgressDialog();
                // Same rebuild and page-1 handling as locationReceiver, followed by the widget
                // jump and loading local cities for the found country.
                if (pagerAdapter == null) {
                    setUpViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (viewPager != null && addressList.size() >= 2 && locationRequestedByUser) {
                    locationRequestedByUser = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.refreshFragment(1);
                }
                if (hasWidget) {
                    moveToAddress(widgetLocation);
                }
                CityStore.initLocalCities(this, locationNetwork.getCountry());
            }
        } catch (Exception e) {
        }
    }

    private LocationNetwork parseLocationNetwork(String json) {
        LocationNetwork locationNetwork;
        try {
            Gson gson = new Gson();
            // The text is parsed into a JsonObject first and then mapped onto LocationNetwork; any
            // parse error returns null.
            locationNetwork = gson.fromJson(gson.fromJson(json, JsonObject.class),
                    new TypeToken<LocationNetwork>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            locationNetwork = null;
        }
        return locationNetwork;
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            // With addToBackStack, back navigation pops this fragment and handleBack restores the
            // pager; without it, the replacement cannot be undone with back.
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    // Shows the interstitial only on every third back navigation
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // With the count at 0, 3, 6 and so on the ad shows; at 1, 2, 4 and 5 a new ad is
            // loaded instead, replacing the ready one. The count only grows while an ad is loaded.
            if (backNavigationCount != 0 && backNavigationCount % 3 != 0) {
                loadInterstitialAd();
            } else {
                interstitialAd.show();
            }
            backNavigationCount++;
        }
    }

    @Override
    public synchronized void onBackPressed() {
        handleBack();
    }

    public void handleBack() {
        try {
            // Order of checks: pop a fragment, else close an open drawer, else offer the rate
            // dialog, else show the exit dialog or finish.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                rlOptionHome.setVisibility(View.VISIBLE);
                showInterstitialAd();
                WeatherUtils.showKeyboard(this, false);
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; a value of 1 or less means the screen is returning to the root.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setToolbarTitle(currentTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    resetToolbarOptions();
                    rlOptionHome.setVisibility(View.VISIBLE);
                    setLocationDisabled(false);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else if (!RateHelper.showRateDialog(this, 1, FeedbackConfig.feedbackEmail,
                    getString(R.string.app_name) + " " + AppState.versionName
                            + getString(R.string.version_code))) {
                // EXIT_APP_SEL is written by the exit dialog's checkbox; once it is set, back
                // closes the app without asking.
                if (!getSharedPreferences("com.weatherwidget.meteowether.EXIT_APP_PREF", MODE_PRIVATE)
                        .getBoolean("EXIT_APP_SEL", false)) {
                    showExitDialog();
                } else {
                    finish();
                }
            } else {
                waitForFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void waitForFinish() {
        // Starts the 100 ms poll in finishCheckRunnable; it depends on finishHandler still being
        // non-null.
        finishHandler.postDelayed(finishCheckRunnable, 100L);
    }

    private void resetToolbarOptions() {
        llTitleToolbar.setEnabled(true);
        // Same visibility rule as in initViews, and the icon is re-enabled after screens that
        // disabled it.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            ivLocation.setEnabled(true);
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
    }

    private void loadExitAd() {
        if (UtilsLib.isNetworkConnect(getContext())) {
            // The medium banner is built ahead of time so showExitDialog can attach it when the
            // dialog opens.
            AppState.exitAd = AdHelper.createMediumBannerAd(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AppState.exitAd != null) {
                        AppState.exitAd.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AppState.exitAd != null) {
                        AppState.exitAd.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        // Places the preloaded exit ad inside the dialog's container.
        AdHelper.attachAd((LinearLayout) dialogView.findViewById(R.id.ll_ads_container_exit), AppState.exitAd);
        ((CheckBox) dialogView.findViewById(R.id.cb_never_show_again))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Written on every toggle, so unticking it again lets the dialog appear
                        // next time.
                        SharedPreferences.Editor editor = getSharedPreferences(
                                "com.weatherwidget.meteowether.EXIT_APP_PREF", MODE_PRIVATE).edit();
                        editor.putBoolean("EXIT_APP_SEL", isChecked);
                        editor.apply();
                    }
                });
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            // Yes closes the dialog and finishes after a 150 ms delay; No only cancels.
            exitDialog.dismiss();
            finishDelayed();
        });
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> dialog.cancel());
        exitDialog = builder.create();
        exitDialog.show();
    }

    public void showGiftAd() {
        // If no ad is ready, a new load starts and the gift icon reappears once it loads.
        if (AppState.giftAd != null && AppState.giftAd.isLoaded()) {
            AppState.giftAd.show();
        } else {
            loadGiftAd();
        }
    }

    private void finishDelayed() {
        new Handler().postDelayed(() -> finish(), 150L);
    }

    /**
     * The toolbar navigation icon pops the back stack when it has entries and otherwise toggles
     * the drawer. Unlike handleBack it shows no interstitial, restores the home background, and
     * keeps the back icon while deeper entries remain.
     */
    public void onNavigationClick() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                rlOptionHome.setVisibility(View.VISIBLE);
                ivHome.setBackgroundResource(backgroundResId);
                WeatherUtils.showKeyboard(this, false);
                // Counts above 1 include the entry being popped, so more screens are still stacked
                // and the back icon stays.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    resetToolbarOptions();
                    setToolbarTitle(currentTitle);
                    setLocationDisabled(false);
                    rlOptionHome.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the location list when online, or the network dialog when offline; item 1
        // goes to the first address page; any other position is ignored.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    startActivityForResult(new Intent(this, MyLocationActivity.class), 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    break;
                }
                showNetworkDialog();
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    public void openMyLocation() {
        // Unlike drawer item 0 there is no network check here; the drawer stays locked closed
        // until back navigation unlocks it.
        startActivityForResult(new Intent(this, MyLocationActivity.class), 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Does the same as setLocationClickable with the argument inverted.
     */
    public void setLocationDisabled(boolean disabled) {
        if (disabled) {
            llLocation.setClickable(false);
            llTitleToolbar.setClickable(false);
        } else {
            llLocation.setClickable(true);
            llTitleToolbar.setClickable(true);
        }
    }

    // Keeps the advertisement page at the end of the list, adding one if missing
    private void moveAdToEnd(ArrayList<Address> list) {
        try {
            // A null list is swapped for a local new one, so a caller passing null sees no change.
            if (list == null) {
                list = new ArrayList<>();
            }
            Address adAddress = null;
            // Only the first ad entry is moved; for example, [A, Ad, B] becomes [A, B, Ad], and
            // [A, B] becomes [A, B, Ad] with a new entry labelled with the advertisement string.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isAdView()) {
                    adAddress = list.remove(i);
                    break;
                }
            }
            if (adAddress != null) {
                list.add(adAddress);
                return;
            }
            list.add(new Address(getString(R.string.txt_advertisement), true));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onSettingChanged(boolean enabled, String key) {
        // Only the lock icon follows the setting here; the key argument is not used.
        if (enabled) {
            ivLockHome.setImageResource(R.drawable.ic_lock_home);
        } else {
            ivLockHome.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void loadFamousCities() {
        List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
        // The asset is loaded only when the table is null or empty, so later launches skip the
        // insert.
        if (famousCities == null || famousCities.isEmpty()) {
            CityStore.insertFamousCities(this, WeatherUtils.loadJsonFromAsset(this, "Famous_Cities"));
        }
    }

    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                // getRealPosition maps the page index to a list index; on the advertisement page
                // the entry before it is used instead.
                int position = pagerAdapter.getRealPosition(viewPager.getCurrentItem());
                Address address = addressList.get(position);
                if (address.isAdView() && addressList.size() >= 2) {
                    position--;
                    address = addressList.get(position);
                }
                // An address with no geometry or location is given coordinates 0,0 so that a
                // location key can still be built.
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0.0, 0.0);
                    address.setGeometry(new Geometry(location));
                }
                String addressId = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng());
                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_ID", addressId);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // SINGLE_TOP reuses a radar screen already on top; the radar's result returns
                // under 888 in onActivityResult.
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }
}
