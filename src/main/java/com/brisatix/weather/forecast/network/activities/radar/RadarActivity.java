/*
 * Shows a weather radar for one saved address in a WebView and lets the user step between
 * addresses, switch the radar type, open the location manager or go back to the weather screen.
 * RadarPresenter owns the address list and builds the radar URL. This activity, acting as its
 * RadarView, receives the settings, address and URL back and renders them. Setup order matters:
 * the address id is read from the intent, the presenter is created and attached, the views are
 * bound, the banner is requested, and only then is the current address selected, which triggers
 * the first page load. Each page load shows a percentage progress overlay guarded by a 90 second
 * timeout, and the back key and weather buttons finish through returnResult so the caller gets the
 * current address.
 */
package com.brisatix.weather.forecast.network.activities.radar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.activities.MyLocationActivity;
import com.brisatix.weather.forecast.network.activities.radar.view.RadarDropMenuView;
import com.brisatix.weather.forecast.network.activities.radar.view.RadarTemperatureView;
import com.brisatix.weather.forecast.network.base.BaseActivity;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.fragments.FragmentNavigationDrawer;
import com.brisatix.weather.forecast.network.helper.AdHelper;
import com.brisatix.weather.forecast.network.helper.CountryList.Screen;
import com.brisatix.weather.forecast.network.helper.DisplayUtils;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.helper.radar.RadarMapUtils;
import com.brisatix.weather.forecast.network.helper.radar.RadarUrls;
import com.brisatix.weather.forecast.network.models.AppSettings;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.radar.RadarType;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

public class RadarActivity extends BaseActivity implements View.OnClickListener,
        RadarView {

    private WebView webView;

    private TextView addressText;
    private TextView radarTypeText;

    private ImageView switchWeatherButton;                      // back to weather main
    private ImageView reloadButton;                             // reload button
    private ImageView forecastButton;                           // change to weather forecast
    private ImageView closeRadarButton;                         // close drop menu
    private ImageView dropMenuIcon;                             // drop menu
    private ImageView nextRadarButton;                         // change address
    private ImageView previousRadarButton;                     // change address - previous
    private ViewGroup menuButton;                               // open navigation drawer
    private ViewGroup dropMenuButton;                          // change radar type

    private LinearLayout adsContainer;

    // progress
    private RelativeLayout progressLayout;
    private TextView progressText;

    // UI drop menu
    private FrameLayout dropMenuContainer;
    private RadarDropMenuView dropMenuView;

    /**
     * True while the radar-type drop menu is shown; toggleDropMenu flips it, and it is reset to
     * false whenever the menu closes after a type change or a reload.
     */
    private boolean isDropMenuOpen = false;

    // list address controller
    private RadarPresenter presenter;

    private boolean isRadarLoaded = false;
    /**
     * Set once the location manager reports that the saved address list changed; returnResult then
     * adds a flag extra for the caller.
     */
    private boolean addressListChanged = false;
    /**
     * Formatted address currently shown, returned as ADDRESS_NAME; it stays empty until the
     * presenter reports the first address.
     */
    private String currentAddress = "";
    /**
     * Location key passed in as ADDRESS_ID; it stays empty when the extra is absent, which makes
     * the presenter start at the first saved address.
     */
    private String addressId = "";

    // Controller for navigation menu
    private FrameLayout navigationMenuContainer;
    private DrawerLayout drawerLayout;
    private FragmentNavigationDrawer navigationMenuFragment;

    // unit settings panel
    private FrameLayout temperatureContainer;
    private RadarTemperatureView temperatureView;
    private RelativeLayout changePageLayout;

    // context, handler
    private Context context;
    /**
     * Created on first use and only ever carries hideProgressTask, so every post is preceded by
     * removeCallbacks to keep a single pending timeout.
     */
    private Handler timeoutHandler;
    /**
     * Ad height in dp from the last banner result, 0 or 50; updateMapSize compares against it to
     * decide whether the map must reload.
     */
    private int adHeight = 0;   // default is 0

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_map);

        context = this;

        // Must run before the presenter is built, because the presenter takes addressId as its
        // starting location key.
        readIntentExtras();

        presenter = new RadarPresenter(context, addressId);
        // Attached before any callback can reach the view, since the presenter skips view updates
        // while no view is attached.
        presenter.attachView(this);

        initViews();

        // load banner ad
        loadBannerAd();

        // Last step of setup: reading the saved list, toggling the arrow buttons, rebuilding the
        // unit panel and loading the first page all call back into views bound by initViews.
        presenter.selectCurrentAddress();
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("ADDRESS_ID")) {
            addressId = getIntent().getStringExtra("ADDRESS_ID");
        }
    }

    private void initViews() {
        // drawer view
        navigationMenuContainer = (FrameLayout) findViewById(R.id.fr_navigation_menu_radar);

        // ads
        adsContainer = (LinearLayout) findViewById(R.id.ll_ads_radar);

        // progress
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressText = (TextView) findViewById(R.id.tv_progress);

        // toolbar buttons
        switchWeatherButton = (ImageView) findViewById(R.id.iv_switch_weather);
        forecastButton = (ImageView) findViewById(R.id.fab_weather_forecast);

        reloadButton = (ImageView) findViewById(R.id.btn_radar_reload);
        closeRadarButton = (ImageView) findViewById(R.id.iv_close_radar);
        dropMenuIcon = (ImageView) findViewById(R.id.iv_drop_menu);
        nextRadarButton = (ImageView) findViewById(R.id.iv_next_radar);
        previousRadarButton = (ImageView) findViewById(R.id.iv_previous_radar);

        webView = (WebView) findViewById(R.id.web_view_radar);
        addressText = (TextView) findViewById(R.id.tv_address_radar);
        radarTypeText = (TextView) findViewById(R.id.tv_type_radar);

        dropMenuButton = (ViewGroup) findViewById(R.id.btn_drop_menu_radar);
        menuButton = (ViewGroup) findViewById(R.id.btn_menu_radar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_radar);
        changePageLayout = (RelativeLayout) findViewById(R.id.fr_change_page);

        // hide
        forecastButton.setVisibility(View.GONE);

        // set click listener
        menuButton.setOnClickListener(this);
        dropMenuButton.setOnClickListener(this);
        nextRadarButton.setOnClickListener(this);
        previousRadarButton.setOnClickListener(this);
        switchWeatherButton.setOnClickListener(this);
        forecastButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        addressText.setOnClickListener(this);

        dropMenuContainer = (FrameLayout) findViewById(R.id.fr_drop_menu_radar);

        //temperatureContainer
        temperatureContainer = (FrameLayout) findViewById(R.id.fr_temperature_radar);

        // In HTML mode the map size is set up front with no ad space, and the forecast button
        // replaces the weather switch while the unit panel stays hidden; otherwise the unit panel
        // is shown. Because the field adHeight is still 0 here, this updateMapSize call does not
        // reload the radar.
        if (RadarUrls.useHtml) {
            updateMapSize(0);
            showForecastLayout();
        } else
            temperatureContainer.setVisibility(View.VISIBLE);

        // The title comes from the stored radar type, which is the same value the presenter reads
        // when it builds the URL.
        radarTypeText.setText(RadarMapUtils.getRadarTitle(context, PreferenceHelper.getRadarType(context)));

        navigationMenuFragment = FragmentNavigationDrawer.newInstance();
        WeatherUtils.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", navigationMenuFragment, R.id.fr_navigation_menu_radar);

        // Drawer selections arrive in onNavigate.
        navigationMenuFragment.setNavigationCallback(this);
    }

    /**
     * Skipped entirely when offline, so no banner is created or attached.
     */
    public void loadBannerAd() {
        if (!UtilsLib.isNetworkConnect(context))
            return;

        FeedbackConfig.adView = AdHelper.createBannerAd(getActivityContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                updateMapSize(0);

                adHeight = 0;

                if (FeedbackConfig.adView != null)
                    FeedbackConfig.adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Passing 50 before the field is updated lets updateMapSize see the change from 0
                // to 50 and reload the page at the smaller height.
                updateMapSize(50);

                adHeight = 50;

                if (FeedbackConfig.adView != null)
                    FeedbackConfig.adView.setVisibility(View.VISIBLE);
            }
        });
        AdHelper.attachAd(adsContainer, FeedbackConfig.adView);
    }

    /**
     * Writes the map size in dp to static fields of RadarMapUtils. The height subtracts the status
     * bar and a fixed 56 dp plus the ad height from the screen height, so 106 dp is removed with a
     * banner and 56 dp without one. The radar reloads only when the requested ad height differs
     * from the field adHeight.
     */
    private void updateMapSize(int adHeight) {
        int mapWidth = DisplayUtils.getScreenWidth(context);
        int mapHeight = DisplayUtils.getScreenHeight(context) - (UtilsLib.convertDPtoPixel(context, 56 + adHeight) + DisplayUtils.getStatusBarHeight(context));

        RadarMapUtils.mapWidthDp = (int) (UtilsLib.convertPixelsToDp(context, mapWidth));
        RadarMapUtils.mapHeightDp = (int) (UtilsLib.convertPixelsToDp(context, mapHeight));

        if (this.adHeight != adHeight)
            // update radar page.
            presenter.loadRadar();
    }

    /**
     * Used only in HTML mode: it hides the unit panel and the weather switch, shows the forecast
     * button, and centres the page-change layout vertically.
     */
    private void showForecastLayout() {
        temperatureContainer.setVisibility(View.GONE);
        switchWeatherButton.setVisibility(View.GONE);
        forecastButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) changePageLayout.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        changePageLayout.setLayoutParams(params);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (RadarMapUtils.RadarKey.fromKey(PreferenceHelper.getRadarType(context)) == RadarMapUtils.RadarKey.TEMPERATURE)
            presenter.loadRadar();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        if (PreferenceHelper.getRadarType(context).equals(RadarMapUtils.RadarKey.WIND.toString())
                || PreferenceHelper.getRadarType(context).equals(RadarMapUtils.RadarKey.PRESSURE.toString())
                || PreferenceHelper.getRadarType(context).equals(RadarMapUtils.RadarKey.CLOUDS.toString())
                || PreferenceHelper.getRadarType(context).equals(RadarMapUtils.RadarKey.WAVES.toString()))
            presenter.loadRadar();
    }

    @Override
    public void onAddressSelected(Address address) {
        currentAddress = address.getFormatted_address();
        addressText.setText(currentAddress);

        radarTypeText.setText(RadarMapUtils.getRadarTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void loadRadarPage(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);      // Remove default white background.

        if (RadarUrls.useHtml) {
            webView.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
            webView.getSettings().setAppCacheEnabled(true);
        } else {
            webView.loadUrl(url);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage, so a progress of 42 becomes "42%".
                    progressText.setText(newProgress + "%");
                } catch (Exception e) {

                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // show progress before loading
                webView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);

                // Arms the 90 second timeout, which onPageFinished cancels.
                startPageTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // hide progress after loaded
                    progressLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    // The handler may not exist yet if a page finishes before any start was seen,
                    // so it is created before the timeout is cancelled.
                    if (timeoutHandler == null)
                        timeoutHandler = new Handler();

                    timeoutHandler.removeCallbacks(hideProgressTask);
                } catch (Exception e) {

                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * Replaces any pending timeout with a fresh one of 90 * 1000 ms, so repeated page starts do
     * not stack timeouts.
     */
    private void startPageTimeout() {
        if (timeoutHandler == null)
            timeoutHandler = new Handler();

        timeoutHandler.removeCallbacks(hideProgressTask);
        timeoutHandler.postDelayed(hideProgressTask, 90 * 1000);
    }

    /**
     * Runs on timeout: it stops the load and removes the progress overlay; the WebView hidden at
     * page start is not made visible here.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                webView.stopLoading();

                // hide progress on timeout
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        isDropMenuOpen = false;

        radarTypeText.setText(radarType.title);
        presenter.loadRadar();

        hideDropMenu();
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        if (temperatureContainer != null) {
            temperatureContainer.removeAllViews();

            temperatureView = new RadarTemperatureView(getActivityContext(), this, settings);
            temperatureContainer.addView(temperatureView);
        }
    }

    @Override
    public void setNavButtonsVisible(boolean isVisible) {
        if (isVisible) {
            nextRadarButton.setVisibility(View.VISIBLE);
            previousRadarButton.setVisibility(View.VISIBLE);
        } else {
            nextRadarButton.setVisibility(View.GONE);
            previousRadarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The address label and the drawer's location entry both open MyLocationActivity with
        // request code 110, which onActivityResult handles. Address stepping and leaving for the
        // weather screen need a network connection; when offline they show a toast and stop.
        switch (view.getId()) {

            case R.id.btn_menu_radar:
                drawerLayout.openDrawer(Gravity.START);
                break;

            case R.id.tv_address_radar:
                Intent addressIntent = new Intent(context, MyLocationActivity.class);
                startActivityForResult(addressIntent, 110);
                break;

            // radar drop menu
            case R.id.btn_drop_menu_radar:
                toggleDropMenu();
                break;

            // address navigation
            case R.id.iv_previous_radar:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                    return;
                }

                presenter.previousAddress();
                break;

            case R.id.iv_next_radar:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                    return;
                }

                presenter.nextAddress();
                break;

            // back to weather
            case R.id.iv_switch_weather:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                    return;
                }

                returnResult();
                break;

            case R.id.fab_weather_forecast:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                    return;
                }

                returnResult();
                break;

            case R.id.btn_radar_reload:
                // Reload also closes the drop menu if it is open.
                presenter.loadRadar();
                isDropMenuOpen = false;
                hideDropMenu();
                break;
        }
    }

    // returns the current address to the caller and finishes
    public void returnResult() {
        // The list-changed extra is added only when the location manager reported a change during
        // this visit; its presence is the signal, and its value repeats the key.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADDRESS_NAME", currentAddress);

        if (addressListChanged)
            returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onNavigate(Screen screen) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        if (screen == null)
            return;

        if (screen == Screen.HOME) {
            currentAddress = presenter.getFirstAddressText();
            returnResult();
        } else if (screen == Screen.MANAGER_LOCATION) {
            Intent intent = new Intent(context, MyLocationActivity.class);
            startActivityForResult(intent, 110);
        } else if (screen == Screen.WEATHER_FORECAST) {
            returnResult();
        }
    }

    /**
     * Opening is blocked when offline, but closing always works.
     */
    private void toggleDropMenu() {
        if (!isDropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        isDropMenuOpen = !isDropMenuOpen;

        if (isDropMenuOpen)
            showDropMenu();
        else
            hideDropMenu();
    }

    /**
     * A new RadarDropMenuView is added on every open, and hideDropMenu removes all children, so
     * only one exists at a time. The unit panel is hidden while the menu is open.
     */
    private void showDropMenu() {
        dropMenuContainer.setVisibility(View.VISIBLE);
        closeRadarButton.setVisibility(View.VISIBLE);
        dropMenuIcon.setVisibility(View.GONE);
        temperatureContainer.setVisibility(View.GONE);

        if (dropMenuContainer != null) {
            dropMenuView = new RadarDropMenuView(getActivityContext(), this);   // new UI view
            dropMenuContainer.addView(dropMenuView);
        }
    }

    /**
     * The unit panel comes back only outside HTML mode, matching initViews.
     */
    private void hideDropMenu() {
        dropMenuContainer.removeAllViews();
        dropMenuContainer.setVisibility(View.GONE);
        closeRadarButton.setVisibility(View.GONE);

        if (!RadarUrls.useHtml)
            temperatureContainer.setVisibility(View.VISIBLE);

        dropMenuIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 110) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    addressListChanged = true;
                    presenter.selectAddressByText(currentAddress);

                    WeatherUtils.notifyWeatherChanged(this);
                }

                if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                    String selectedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                    presenter.selectAddressByText(selectedAddress);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else
            returnResult();
    }

    @Override
    protected void onDestroy() {
        // The WebView load and its pending timeout are stopped and the view detached so neither
        // the timeout nor the presenter calls into this activity.
        try {
            if (timeoutHandler != null)
                timeoutHandler.removeCallbacks(hideProgressTask);
            webView.stopLoading();
            presenter.detachView();
        } catch (Exception e) {
        }

        super.onDestroy();
    }
}
