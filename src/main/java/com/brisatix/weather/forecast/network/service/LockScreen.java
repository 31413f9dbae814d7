/*
 * Shows a full-screen weather screen over other apps from a service, using a system-alert overlay
 * window plus a zero-size system overlay view. onCreate inflates the layout and checks overlay
 * permission; only when the windows are added does it bind views and load weather for the first
 * saved place. loadWeather shows the cached entity and fetches a new one when the cache is stale,
 * and onSuccess stamps, binds and saves the new data. bindWeather builds a LockScreenAdapter for
 * the ViewPager and, on its first call, wires the page and swipe listeners. Swiping the layout
 * fully open, or the adapter's buttons, stop the service and remove both windows in onDestroy.
 */
package com.brisatix.weather.forecast.network.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.brisatix.weather.forecast.network.MainActivity;
import com.brisatix.weather.forecast.network.adapter.LockScreenAdapter;
import com.brisatix.weather.forecast.network.helper.StoreHelper;
import com.brisatix.weather.forecast.network.helper.NotificationChecker;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.BaseApplication;
import com.brisatix.weather.forecast.network.network.WeatherLoader;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.weather.CirclePageIndicatorLockScreen;
import com.brisatix.weather.forecast.network.weather.HourlyClickListener;
import com.brisatix.weather.forecast.network.weather.UnlockController;
import com.brisatix.weather.forecast.network.weather.kenburnsview.KenBurnsView;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.util.List;

/**
 * Also acts as the adapter's click callback, its hourly-click listener and its unlock controller,
 * so the pages can close the overlay.
 */
public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.LockScreenCallback, RequestListener, HourlyClickListener, UnlockController {
    private WindowManager mWindowManager;

    private View mView;
    /**
     * A zero-size view added in showOverlayViews beside mView and removed with it in onDestroy.
     */
    private View mDummyView;
    private ViewPager viewPager;
    private KenBurnsView background;
    private CirclePageIndicatorLockScreen indicator;
    private Context context;
    private WeatherEntity weatherEntity;
    /**
     * Replaced by the first saved place whenever the saved list is not empty; otherwise it keeps
     * its previous value.
     */
    private Address address = new Address();
    /**
     * The same instance is handed to every adapter built in bindWeather.
     */
    private NotificationChecker weatherFetcher;
    /**
     * Replaced for each new entity; the old adapter's time receiver is unregistered first, and the
     * current one is unregistered in onDestroy.
     */
    private LockScreenAdapter adapter;
    private SwipeLayout swLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true after adding the windows. On M and later without the permission, it opens the
     * system overlay-settings screen as a new task and returns false, and onCreate then stops the
     * service.
     */
    public boolean checkOverlayPermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                result = true;
                showOverlayViews();
            }
        } else {
            result = true;
            showOverlayViews();
        }
        return result;
    }

    public void showOverlayViews() {
        // Zero by zero and not focusable, so this view takes no input focus.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mDummyView, params);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the full-screen view go to windows behind it,
        // and WATCH_OUTSIDE_TOUCH reports them.
        int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                flags,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mView, mParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        weatherFetcher = new NotificationChecker(context);
        mDummyView = new View(this);
        mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is added straight to a window, not to a view
        // tree.
        mView = layoutInflater.inflate(R.layout.activity_lock_screen, null);
        // Views are bound only after the windows are added, since checkOverlayPermission adds them
        // itself.
        if (checkOverlayPermission()) {
            bindViews();
            // loadWeather binds the first place's cached weather first, so the screen is not blank,
            // then refreshes it if the cache is stale.
            loadWeather();
            // STATUS_BAR_HIDDEN exists for API 11–13; from 14 on, the immersive flags hide the
            // navigation bar and lay the view out full-screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // Without overlay permission nothing is shown, and the service ends right away.
            stopSelf();
        }

    }

    private void bindViews() {
        swLayout = (SwipeLayout) mView.findViewById(R.id.view_main_lock_screen);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) mView.findViewById(R.id.viewpager_lock_screen);
        background = (KenBurnsView) mView.findViewById(R.id.iv_bg_lock_screen);
        indicator = (CirclePageIndicatorLockScreen) mView.findViewById(R.id.indicator_lock);
        float density = getResources().getDisplayMetrics().density;
        // The dot radius is five density-independent pixels; at density 2.0 it is 10 pixels.
        indicator.setRadius(5 * density);


        // The pull gesture is off, but loadWeather still shows and hides the spinner through
        // setRefreshing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeather();
            }
        });
        // Returning true takes every touch, so taps and drags on the dots never change the page.
        indicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setLeftSwipe();

    }

    /**
     * Dragging from the left edge pulls out img_background; every other edge is turned off.
     */
    private void setLeftSwipe() {
        swLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        View bottom = swLayout.findViewById(R.id.img_background);
        swLayout.addDrag(SwipeLayout.DragEdge.Left, bottom);

        swLayout.setLeftSwipeEnabled(true);
        swLayout.setRightSwipeEnabled(false);
        swLayout.setBottomSwipeEnabled(false);
        swLayout.setTopSwipeEnabled(false);
    }

    private void setRightSwipe() {
        swLayout.setShowMode(SwipeLayout.ShowMode.PullOut);


        View bottom = swLayout.findViewById(R.id.img_background);
        swLayout.addDrag(SwipeLayout.DragEdge.Right, bottom);

        swLayout.setLeftSwipeEnabled(false);
        swLayout.setRightSwipeEnabled(true);
        swLayout.setTopSwipeEnabled(false);
        swLayout.setBottomSwipeEnabled(false);

    }

    private void updateSwipeMode() {
        // Page 0 uses a left swipe and page 1 a right swipe; any later page keeps the mode set
        // last.
        if (viewPager.getCurrentItem() == 0)
            setLeftSwipe();
        else if (viewPager.getCurrentItem() == 1)
            setRightSwipe();
    }

    private void loadWeather() {
        swipeRefreshLayout.setRefreshing(true);
        // The first saved place is the only one shown.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }
        // With no coordinates, no cache is read and no fetch is made, but the current entity is
        // still bound below.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstance().getWeatherData(this, latitude, longitude);
            if (WeatherUtils.isNetworkAvailable(this)) {
                // Cached data younger than 15 minutes is reused
                if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 900000L) {
                    WeatherLoader fetcher = new WeatherLoader(RequestType.LOCK_WEATHER, this);
                    // The response returns to onSuccess tagged RequestType.LOCK_WEATHER.
                    fetcher.fetchWeatherHourly(latitude, longitude, 0);
                } else {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else {
                // Offline, the cached entity, if any, stays on screen.
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        // Binds whatever entity is current, cached or left from an earlier load, even while a
        // fetch is still running.
        bindWeather(weatherEntity);
    }


    @Override
    public void onItemClick(View view, boolean canInstall) {
        switch (view.getId()) {
            case R.id.tvDoneLock:
                // Done closes the screen only when the KEY_LOCK_SCREEN setting is off, and then
                // also broadcasts the unlock action.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    Intent unlockIntent = new Intent("com.weatherwidget.meteowether.unlock");
                    sendBroadcast(unlockIntent);
                }
                break;

            case R.id.iv_camera_lock:

                // Opens that package's launcher activity if it is installed; otherwise, if the app
                // is not active, it finishes MainActivity and starts it again in a cleared new
                // task.
                if (WeatherUtils.isPackageInstalled(context, "com.weatherwidget.meteowether")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.weatherwidget.meteowether");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }

                } else if (!BaseApplication.isActive()) {
                    MainActivity.getInstance().finish();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                // Every branch except Done closes the overlay without checking any setting.
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                // Share and rate start after the windows are removed, so their screens are not
                // hidden behind the overlay.
                StoreHelper.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                StoreHelper.rateApp(context);
                break;


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // removeView throws when a view is not attached; the exception is caught, and if mView
            // fails, mDummyView is not removed.
            if (mView != null && mWindowManager != null) {
                mWindowManager.removeView(mView);
                mWindowManager.removeView(mDummyView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // adapter is null when no weather was ever bound; the exception is caught and logged.
            adapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only stops the spinner; the data on screen stays as it was.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onSuccess(RequestType taskType, String response, String message) {
        // Responses for other request types are ignored.
        if (taskType.equals(RequestType.LOCK_WEATHER)) {
            swipeRefreshLayout.setRefreshing(false);
            weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                // The stamp lets the next loadWeather within 15 minutes use this data without
                // fetching.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                bindWeather(weatherEntity);
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Saved under the place's own coordinates, which is the key loadWeather reads
                    // back through getWeatherData.
                    ApplicationModules.getInstance().saveWeatherData(this, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), weatherEntity);
                }
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Each entity gets a new adapter, since pages are bound when made; without one, an empty
     * adapter is made once.
     */
    private void bindWeather(WeatherEntity weatherEntity) {
        // Checked before the adapter is replaced, so it is true only on the first call.
        boolean firstBind = adapter == null;
        if (weatherEntity != null) {
            // The background follows the current-conditions icon of the entity.
            background.setImageResource(WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
            String address = weatherEntity.getAddressFormatted();
            if (adapter != null)
                adapter.unregisterTimeReceiver();
            adapter = new LockScreenAdapter(this, weatherEntity, address, this, this, this, weatherFetcher, viewPager);
            viewPager.setAdapter(adapter);
            indicator.setViewPager(viewPager);
        } else {
            if (adapter == null) {
                // A null entity never replaces an adapter that already exists, so earlier data
                // stays on screen.
                adapter = new LockScreenAdapter(this, null, null, this, this, this, weatherFetcher, viewPager);
                viewPager.setAdapter(adapter);
                indicator.setViewPager(viewPager);
            }
        }
        adapter.notifyDataSetChanged();
        // The page and swipe listeners are added on the first bind only.
        if (!firstBind)
            return;
        // Switches the swipe edge to match the selected page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        swLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A swipe pulled fully open counts as an unlock.
                onUnlock();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Closing the swipe restores the full opacity of the pager.
                viewPager.setAlpha(1);
            }

            // The alpha falls linearly with the horizontal offset: 0 px gives 1.0, 150 px gives
            // 0.5 and 300 px gives 0.
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fade the pager out as the layout is dragged
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });

    }

    @Override
    public void onFailure(RequestType taskType, int errorCode, String message) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void disallowPagerIntercept() {
        // Called by the adapter so that the pager does not take horizontal drags from a child
        // view.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlock() {
        // Stops the service and removes both windows right away, without waiting for the system's
        // own onDestroy.
        stopSelf();
        onDestroy();
    }
}
