/*
 * Shows the weather for one saved address as a page in the main activity's pager, or an ad page
 * when the address is marked as one. loadAddress picks the layout, draws any stored WeatherEntity
 * found in ApplicationModules for the coordinates, and calls loadWeather when nothing is stored or
 * the stored copy is over 30 minutes old; loadWeather goes to the network only when the stored
 * copy is 15 minutes old or more. WeatherLoader answers through onSuccess or onFailure, and a
 * parsed answer is stamped, drawn by updateUI and saved under the same coordinates. updateUI fills
 * the fields that the unit, time-format and click handlers later read (currently, today,
 * hourlyData, dailyData, timeZone, timeOffset), so those handlers redraw or hand on the last drawn
 * data. bindViews must run on the inflated view before any of this, since every drawing method
 * uses its fields.
 */
package com.brisatix.weather.forecast.network.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.MainActivity;
import com.brisatix.weather.forecast.network.adapter.DayForecastAdapter;
import com.brisatix.weather.forecast.network.adapter.HourForecastAdapter;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.AdHelper;
import com.brisatix.weather.forecast.network.helper.DateFormatter;
import com.brisatix.weather.forecast.network.helper.StoreHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.Currently;
import com.brisatix.weather.forecast.network.models.weather.DataDay;
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.network.WeatherLoader;
import com.brisatix.weather.forecast.network.weather.DailyClickListener;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.brisatix.weather.forecast.network.weather.HourlyClickListener;
import com.brisatix.weather.forecast.network.weather.OnAddressClickListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The fragment is its own refresh, click, address, hourly and daily listener, so pull-to-refresh,
 * taps on the bound views and item callbacks from both forecast adapters all come back to methods
 * of this class.
 */
public class HomeWeatherFragment extends BaseWeatherFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnAddressClickListener, HourlyClickListener, DailyClickListener {

    private View rootView;
    private WebView radarWebView;
    private ImageView radarFakeImage;
    private ProgressBar radarProgress;
    private RelativeLayout adsLayout;
    private LinearLayout locationLayout;
    private LinearLayout weatherLayout;
    private LinearLayout nativeAdLayout;
    private LinearLayout bottomAdLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout nativeHomeLayout;
    private LinearLayout nativeBottomAdLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView weatherScroll;
    private ScrollView adsScroll;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private TextView radarOverlayText;
    private ImageView radarButton, rateButton, shareButton;
    /**
     * Starts as an empty Address so the field is set before onCreateView replaces it with the one
     * from the arguments.
     */
    private Address address = new Address();

    private TextView timeTypeText, dateText, hourText, temperatureText, temperatureUnitText,
            summaryText, maxTempText, minTempText, windSpeedText, windText, speedUnitText,
            humidityText, precipitationText, precipProbabilityText, uvIndexText, apparentTempText,
            sunriseText, sunsetText, dewPointText, cloudCoverText, pressureText;

    private ImageView weatherIcon, precipTypeIcon;
    private RecyclerView hourlyList, dailyList;
    private HourForecastAdapter hourlyAdapter;
    private DayForecastAdapter dailyAdapter;

    private WeatherLoader weatherRequest;
    /**
     * currently and today are placeholders until updateUI replaces them with the entity's current
     * conditions and first daily entry; the unit-change handlers read them as they stand.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();

    /**
     * Both lists start empty, so the size checks in onClick block the "more" links until updateUI
     * assigns the entity's hourly and daily lists.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();;
    private ArrayList<DataDay> dailyData = new ArrayList<>();

    /**
     * Last entity handed to updateUI, or null before the first draw. loadWeather draws stored data
     * only while this is null, and onTimeFormatChanged and onAddressClick read the daily data from
     * it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Set only by updateUI, so onTimeFormatChanged treats a non-null value as proof that
     * weatherEntity has been drawn.
     */
    private String timeZone;

    /**
     * stopRadarTask and onStop act on the radar WebView only while this is true; both set it back
     * to false.
     */
    private boolean radarLoading = false;
    private boolean stopped;
    /**
     * The place's UTC offset in milliseconds, parsed from the entity's offset in hours; for
     * example "5.5" gives 5.5 × 3600 × 1000 = 19,800,000. Stays at its last value when the text
     * does not parse.
     */
    private int timeOffset = 0;
    private boolean pageFinished;
    /**
     * Set by each loadAddress call; while true, updateUI also writes the entity and the device's
     * zone offset to preferences.
     */
    private boolean saveToDatabase;

    /**
     * "Load" asks onCreateView to load the address at once (every page but page 1, which
     * MainActivity refreshes); the save flag reaches the fragment through loadAddress.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean save) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle args = new Bundle();
        // The save argument is stored under "Load", so it only decides whether onCreateView loads
        // the address at once, and that call always passes false for saving.
        args.putBoolean("Load", save);
        // putSerializable requires Address to be Serializable; onCreateView reads it back under
        // the same key.
        args.putSerializable("Address", address );
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Must come before loadAddress below, because loadAddress and updateUI use the views bound
        // here.
        bindViews();

        // More than three saved addresses hides the add-location button: four addresses give GONE,
        // three give VISIBLE, and a null list counts as room for more.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        }else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }
        Bundle args = getArguments();
        // Replaces the empty default address with the one passed to newInstance.
        address = (Address) args.getSerializable("Address");

        // The loader calls back into onSuccess and onFailure of this fragment; it is made before
        // the load below because loadWeather uses it.
        weatherRequest = new WeatherLoader(this);
        // "Load": a page made beside the shown one (page 1 is refreshed by MainActivity) draws its place at once
        if (args.getBoolean("Load")) loadAddress(address, false);
        return rootView;
    }

    /**
     * Points the page at a new address and draws it, either right away from stored data or after a
     * request. Called from onCreateView and by the activity; it needs bindViews to have run and
     * mainActivity to be set.
     */
    public void loadAddress(Address newAddress, boolean save){
        this.address = newAddress;
        this.saveToDatabase = save;
        // Read first because it decides which of the two layouts the rest of the method fills.
        boolean adView = address.isAdView();
        assert(mainActivity != null);
        // Same add-location rule as onCreateView, repeated because the address list may have
        // changed since the view was made.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        }else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }

        // A current-location address with no name gets the localized label, so the toolbar title
        // and the entity saved in onSuccess always have text.
        if ((address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) && address.isCurrentAddress){
            address.setFormatted_address(getString(R.string.txt_current_location));
        }

        // Title and background are the shown page's: a page refreshed once its view is made, or the
        // pager's primary page loading itself in onCreateView; a neighbour loading itself leaves them
        if (getView() != null || getUserVisibleHint()) mainActivity.setToolbarTitle(address.getFormatted_address());

        // An ad page hides the weather layout, shows each ad block only when its FeedbackConfig
        // flag is set, and loads no weather; the ads themselves are attached in showAdLayout.
        if (adView){
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            setLayoutVisible(adsTwoLayout, FeedbackConfig.showAdsTwo);
            setLayoutVisible(nativeHomeLayout, FeedbackConfig.showNativeHomePage);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        }else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            // Scrolls back to the top so a reused page starts at its header.
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);
            if (address != null && address.getGeometry() != null){
                // The coordinates are turned into strings for this lookup; onSuccess saves under
                // the same string form so the two match.
                String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                WeatherEntity weatherEntity =  ApplicationModules.getInstance().getWeatherData(getContext(), lat, lng);
                if (weatherEntity != null){
                    // The background comes from the stored icon before any request, under the same
                    // visibility rule as the title.
                    if (getView() != null || getUserVisibleHint()) mainActivity.setHomeImage(WeatherUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));
                    // 1,800,000 ms is 30 minutes. Data updated 40 minutes ago (2,400,000 ms)
                    // starts a fetch, and because that age also fails loadWeather's 15-minute
                    // test, it goes to the network; the stored data is still drawn at once below
                    // and onSuccess redraws it later.
                    if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime() ) > 1800000L){
                        loadWeather();
                    }
                    updateUI(weatherEntity);
                }else {
                    // With nothing stored the page stays empty until loadWeather's answer reaches
                    // updateUI.
                    loadWeather();
                }
            }
        }
    }

    /**
     * Attaches ads to whichever layout the address uses: an ad page gets a native ad and a banner
     * and scrolls to the top, a weather page gets only the bottom banner.
     */
    public void showAdLayout(){
        if (address.isAdView()){
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdHelper.attachAd(nativeHomeLayout, FeedbackConfig.nativeHomeAd);
            AdHelper.attachAd(adsTwoLayout, AppState.bannerAd);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        }else {
            AdHelper.attachAd(bottomAdLayout, AppState.bannerAd );
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden ad block takes no space in the layout.
     */
    private void setLayoutVisible(LinearLayout layout , boolean value){
        if(value){
            layout.setVisibility(View.VISIBLE);
        }else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Gets weather for the current address, using the stored copy when it is fresh and the network
     * otherwise. Without geometry or a location it returns without doing anything.
     */
    private void loadWeather(){
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null){
            final double lng = address.getGeometry().getLocation().getLng();
            final double lat = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);
            try {
                WeatherEntity saveData = ApplicationModules.getInstance().getWeatherData(getContext(), Double.valueOf(lat), Double.valueOf(lng));
                // 900,000 ms is 15 minutes. A pull-to-refresh five minutes after the last fetch
                // takes this branch: no request is made, the spinner stops, and stored data is
                // drawn only if the page has not drawn anything yet.
                if ((saveData != null) && ((System.currentTimeMillis() - saveData.getUpdatedTime()) < 900000L)) {
                    DebugLog.loge(  "\nUse data in DB - Data updated: " + UtilsLib.getDateTime(saveData.getUpdatedTime(),  "dd-MM-yyyy HH:mm:ss" ));
                    if (weatherEntity == null) {
                        updateUI(saveData);
                    }
                    swipeRefresh.setRefreshing(false);
                    mainActivity.setDataLoaded(true);
                }else {
                    // The progress dialog shown here is hidden again in onSuccess or onFailure.
                    if (WeatherUtils.isNetworkAvailable(getContext())) {
                          WeatherUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                        weatherRequest.fetchWeather(lat, lng, 0L);
                    }else {
                        // Offline: the default background is set, the spinner stops and a toast is
                        // shown, while any data already drawn stays on screen.
                        mainActivity.setHomeImage(R.drawable.bg1);
                        swipeRefresh.setRefreshing(false);
                        UtilsLib.showToast(getContext(), (getContext().getString(R.string.network_not_found)));
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadWeather();
        mainActivity.setDataLoaded(true);
    }

    /**
     * Looks up every view of rootView into the fields, sets their starting visibility and attaches
     * listeners. Runs once per inflated view, before loadAddress or updateUI touch the fields.
     */
    public void bindViews() {
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        // Tapping the location header opens the location screen through the activity.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });

        // Ads layout
        nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeBottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);

        //ads_layout
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        // The weather layout is shown by default; loadAddress switches to the ad layout for ad
        // addresses.
        weatherLayout.setVisibility(View.VISIBLE);

        radarWebView = (WebView) rootView.findViewById(R.id.web_radar_address);
        radarFakeImage = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Routes pull-to-refresh to onRefresh.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        assert (mainActivity != null);

        timeTypeText = (TextView) rootView.findViewById(R.id.tv_type_time);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);

        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        speedUnitText = (TextView) rootView.findViewById(R.id.tvSpeed);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);

        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = (TextView) rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = (TextView) rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        TextView dewPointLabel = (TextView) rootView.findViewById(R.id.lbDewPoint);
        // The label text is set in code with a colon appended to the localized string.
        dewPointLabel.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        dailyList = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyList = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView moreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        // Ad containers and the radar progress bar start hidden.
        nativeAdLayout.setVisibility(View.GONE);
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);

        // A transparent background lets what lies behind the WebView show through it.
        radarWebView.setBackgroundColor(Color.TRANSPARENT);

        // These taps are dispatched by view id in onClick; taps on list items arrive through the
        // adapters' callbacks instead.
        moreHour.setOnClickListener(this);
        moreDay.setOnClickListener(this);
        hourlyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        radarButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);

        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        // Returning false leaves the touch to the scroll view. setOnTouchListener keeps a single
        // listener, so the one set in updateUI later replaces this one.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // This listener is not kept in scrollListener, so it stays registered next to the one
        // updateUI adds; both set the same enabled state from the scroll position.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Share and rate taps are handed to StoreHelper with the activity or context.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreHelper.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreHelper.rateApp(getContext());
            }
        });
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideProgressDialog();
        swipeRefresh.setRefreshing(false);

        if (requestType.equals(RequestType.WEATHER_REQUEST)){
            // Clears the loader's requesting flag once its weather answer is in.
            weatherRequest.setRequesting(false);
            WeatherEntity tmpEntity = WeatherUtils.parseWeather(response);

            // A response that does not parse leaves the page as it was, but the spinner still
            // stops and data is still marked loaded.
            if (tmpEntity != null){
                tmpEntity.setAddressFormatted(address.getFormatted_address());
                // This time is what the 15- and 30-minute tests in loadWeather and loadAddress
                // compare with.
                tmpEntity.setUpdatedTime(System.currentTimeMillis());
                updateUI(tmpEntity);
                if (address != null){
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                    // Saved under the same string coordinates that loadAddress reads back, so the
                    // next load finds this copy.
                    ApplicationModules.getInstance().saveWeatherData(getContext(), lat, lng, tmpEntity);
                }
                WeatherUtils.notifyWeatherChanged(getContext());
            }
            swipeRefresh.setRefreshing(false);

            mainActivity.setDataLoaded(true);

            if (!pageFinished && !radarLoading) {
            }
        }
        // The base class gets the call last, for every request type.
        super.onSuccess(requestType, response, tag);
    }

    /**
     * Draws a whole entity onto the page: stores it in the fields, formats each value for the
     * chosen units and time format, rebuilds both adapters and resets the scroll and refresh
     * listeners.
     */
    private void updateUI(WeatherEntity entity) {
        // The preference write runs before the null check below, with whatever entity was passed.
        if (saveToDatabase){
            PreferenceHelper.saveObjectSPR(entity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (entity != null) {
            DebugLog.loge("updateUI");
            this.weatherEntity = entity;
            try {
                    // Offsets in hours become milliseconds; "-3.5" gives -3.5 × 3600 × 1000 =
                    // -12,600,000.
                    this.timeOffset = (int) (Float.parseFloat(entity.getOffset()) * 60f * 60f * 1000f);
            } catch (NumberFormatException e) {
            }
            // Both scroll views go back to the top on each draw.
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);

            // Kept in fields so the unit and format handlers can redraw without the entity.
            this.currently = entity.getCurrently();
            this.timeZone = entity.getTimezone();


            if (saveToDatabase){
                // With saveToDatabase set, the device's own zone offset, plus DST savings while in
                // daylight time, is stored for the home address. For example, a +1 h zone in
                // summer gives 3,600,000 + 3,600,000 = 7,200,000 ms. The page keeps the place's
                // offset parsed above, so its clock and hours are the place's.
                int rawOffset = TimeZone.getDefault().getRawOffset();
                boolean inDaylightTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                // The DST savings are added only while the device zone is in daylight time at this
                // moment.
                if (inDaylightTime == true){
                    rawOffset += TimeZone.getDefault().getDSTSavings();
                }
                PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", rawOffset, getContext());
            }


            // Times from the entity are in seconds and are multiplied by 1000 to get milliseconds;
            // 1,500,000,000 s becomes 1,500,000,000,000 ms. The weekday ("EEE") and the localized
            // date are both shifted by timeOffset.
            dateText.setText(DateFormatter.formatTimeWithPattern(currently.getTime() * 1000L, timeOffset, "EEE", getContext()) + " " +
                    DateFormatter.formatTimeLocalized(currently.getTime() * 1000L, timeOffset, getContext()));
            // onWeatherDataChanged below overwrites this with the present clock time at the
            // place's offset.
            hourText.setText(DateFormatter.formatTime(currently.getTime() * 1000L,timeOffset,"HH:mm"));

            summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), getContext()));
            hourlyData = entity.getHourly().getData();
            dailyData = entity.getDaily().getData();
            // The first daily entry is taken as today; an empty daily list makes get(0) throw
            // IndexOutOfBoundsException.
            today = entity.getDaily().getData().get(0);
            if (isTimeFormat12h() == false){
                sunriseText.setText(DateFormatter.formatTime(entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset,"HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset,"HH:mm"));
            }else {
                // The 12-hour pattern has its periods removed, so a marker such as "p.m." shows as
                // "pm".
                sunriseText.setText(DateFormatter.formatTime(entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.",""));
                sunsetText.setText(DateFormatter.formatTime(entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset,"hh:mm a").replaceAll("\\.",""));
            }


            // Draws the live clock; it must follow the offset parse above, since it uses the new
            // timeOffset.
            onWeatherDataChanged();

            // Temperatures arrive in Fahrenheit and are shown as they are, or converted and
            // rounded for Celsius.
            if (isFahrenheit()) {
                temperatureText.setText(String.valueOf(Math.round(currently.getTemperature())));
                minTempText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                maxTempText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                temperatureUnitText.setText("F");
            } else {
                // Adds a leading zero only for rounded Celsius values 1 to 9: 5.4 °C rounds to 5
                // and shows "05", while 0, negatives and 10 or more show unchanged.
                boolean is09 = Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) < 10 & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0);
                if (is09) {
                    temperatureText.setText("0" + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                }
                minTempText.setText(String.valueOf(Math.round((WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())))));
                maxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                temperatureUnitText.setText("C");
            }

            // Wind speed arrives in mph; the kilometres setting shows it in m/s or km/h depending
            // on the speed setting, otherwise it stays in mph.
            if (isKilometers()) {
                if (WeatherUtils.isSpeedInMetersPerSecond(getContext())) {
                    windSpeedText.setText(String.valueOf(Math.round( WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))));
                    speedUnitText.setText(R.string.distance_mpers);
                } else {
                    windSpeedText.setText(String.valueOf(Math.round( WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                    speedUnitText.setText(R.string.distance_km);
                }
            } else {
                windSpeedText.setText(String.valueOf(Math.round(currently.getWindSpeed())));
                speedUnitText.setText(R.string.MPH);
            }


            // Cloud cover and humidity are fractions turned into percentages: 0.37 becomes 37%.
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
            weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");

            // The mmHg branch converts today's daily pressure, while the hPa branch rounds the
            // current reading.
            if (WeatherUtils.isPressureInMmHg(getContext())) {
                String presssure = WeatherUtils.convertPressureToMmHg(today.getPressure());
                pressureText.setText(presssure + " " + getContext().getString(R.string.mmhg_str));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.hpa_str));
            }

            if (isFahrenheit()) {
                apparentTempText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            } else {
                apparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            }

            if (isKilometers()) {
                // Inches become millimetres with up to six decimals and no trailing zeros: 0.02 in
                // gives 0.508 and shows "0.508 mm". The imperial branch prints the raw double with
                // " in".
                DecimalFormat df2 = new DecimalFormat("#.######");
                String convertString = df2.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str);
                precipitationText.setText(convertString);
            } else {
                precipitationText.setText(currently.getPrecipIntensity() + " in");
            }
            precipProbabilityText.setText(String.valueOf(Math.round(currently.getPrecipProbability() * 100.0))+"%");
            // Concatenation with "" turns the UV index into text.
            uvIndexText.setText("" + currently.getUvIndex());

            // Both adapters are built anew on every draw because units and time format are passed
            // in at construction; the fragment is given as both listener arguments, so item
            // callbacks come back here.
            hourlyAdapter = new HourForecastAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), isTimeFormat12h(),this, this);
            LinearLayoutManager horizontalManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyList.setLayoutManager(horizontalManager);
            hourlyList.setItemAnimator(new DefaultItemAnimator());
            hourlyList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();

            dailyAdapter = new DayForecastAdapter(getContext(), dailyData, timeZone,isFahrenheit(), this, this);
            LinearLayoutManager dayManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            dailyList.setLayoutManager(dayManager);
            dailyList.setItemAnimator(new DefaultItemAnimator());
            // With nested scrolling off, the daily list moves with the outer ScrollView instead of
            // scrolling by itself.
            dailyList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dailyList.setMinimumHeight(600);
            }
            dailyList.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();

            // The wind bearing is turned into localized direction text.
            windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
            precipTypeIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            // Only the pager's current page sets the background, not a neighbour whose answer comes later
            if (getUserVisibleHint()) mainActivity.setHomeImage(WeatherUtils.getBackgroundForIcon(currently.getIcon()));

            // Only the second of these two listeners stays in effect after a draw, since
            // setOnTouchListener keeps one; both return false, so the scroll view still handles
            // the touch.
            weatherScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    swipeRefresh.requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });
            weatherScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    swipeRefresh.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            // Pull-to-refresh is allowed only while the scroll view is at the very top. A downward
            // drag inside the scrolled content then scrolls instead of refreshing. The listener of
            // the previous draw is removed first, so one listener stays registered.
            weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (weatherScroll.getScrollY() == 0) {
                        swipeRefresh.setEnabled(true);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                }
            };
            weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTempText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            temperatureText.setText(String.valueOf(Math.round(currently.getTemperature())));
            minTempText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
            maxTempText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
            temperatureUnitText.setText("F");
        } else {
            apparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            minTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            maxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            temperatureUnitText.setText("C");
            boolean is09 = Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) < 10 & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0);
            if (is09) {
                temperatureText.setText("0" + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }
        }
        // New adapters are needed because isFahrenheit() is fixed in each adapter when it is
        // constructed.
        hourlyAdapter = new HourForecastAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), isTimeFormat12h(), this, this);
        dailyAdapter = new DayForecastAdapter(getContext(), dailyData, timeZone, isFahrenheit(), this, this);
        hourlyList.setAdapter(hourlyAdapter);
        dailyList.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
        hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        if (isKilometers()) {
            DecimalFormat df2 = new DecimalFormat("#.######");
            String convertString = df2.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str);
            precipitationText.setText(convertString);

            if (WeatherUtils.isSpeedInMetersPerSecond(getContext())) {
                windSpeedText.setText(String.valueOf(Math.round( WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))));
                speedUnitText.setText(R.string.distance_mpers);
            } else {
                windSpeedText.setText(String.valueOf(Math.round( WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                speedUnitText.setText(R.string.distance_km);
            }
        } else {
            precipitationText.setText(currently.getPrecipIntensity() + " in");
            windSpeedText.setText(String.valueOf(Math.round(currently.getWindSpeed())));
            speedUnitText.setText(R.string.MPH);
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timeZone != null) {
            if (isTimeFormat12h() == false){
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset,"HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset,"HH:mm"));
            }else {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset,"hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset,"hh:mm a"));
            }

            onWeatherDataChanged();

            // Only the hourly adapter is rebuilt, as the daily adapter takes no time-format flag.
            hourlyAdapter = new HourForecastAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(),isTimeFormat12h(), this, this);
            hourlyList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMsg) {
        WeatherUtils.hideProgressDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)){
            weatherRequest.setRequesting(false);

            mainActivity.setDataLoaded(true);

            if (errorCode != -101 ){
                mainActivity.setHomeImage(R.drawable.bg1);
            }

            swipeRefresh.setRefreshing(false);

            if (!errorMsg.isEmpty()){
                showToast(errorMsg);
            }
        }
        super.onFailure(requestType, errorCode, errorMsg);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setHomeImage(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMoreHour:
                // Each "more" link opens only once its list is non-empty, which holds only
                // after updateUI has run.
                if (hourlyData.size() != 0) {
                    // The new fragment is stored on the activity and gets the full hourly list,
                    // zone, offset and address name; the navigation drawer is locked closed before
                    // the fragment replaces the current one.
                    mainActivity.hourlyForecastFragment = new HourlyForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timeZone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyForecastFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.
                            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.replaceFragment(mainActivity.hourlyForecastFragment, true);
                }
                break;

            case R.id.llMoreDay:
                if (dailyData.size() != 0) {
                    // Same as the hourly case, but with the daily list under "KEY_DAY".
                    mainActivity.dailyForecastFragment = new DailyForecastFragment();
                    Bundle dayBundle = new Bundle();
                    dayBundle.putSerializable("KEY_DAY", dailyData);
                    dayBundle.putString("KEY_TIMEZONE", timeZone);
                    dayBundle.putInt("KEY_OFFSET", timeOffset);
                    dayBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyForecastFragment.setArguments(dayBundle);
                    NavigationDrawerFragment.drawerLayout.
                            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    mainActivity.replaceFragment(mainActivity.dailyForecastFragment, true);
                }

                break;

            case R.id.tv_overlay_web_radar:
                // Both radar views open the radar the same way, and only when the context is a
                // MainActivity.
                if (getContext() instanceof MainActivity){
                    ((MainActivity) getContext()).openRadar();
                }
                break;

            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity){
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }
    }



    /**
     * Stops a radar page that is still loading, shows the static map image in its place and hides
     * the progress bar.
     */
    private Runnable stopRadarTask = new Runnable() {
        @Override
        public void run() {
            if (!pageFinished && radarLoading && radarWebView != null){
                radarLoading = false;
                radarWebView.stopLoading();
                radarWebView.destroy();
                radarWebView.clearCache(true);
                radarFakeImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onStop() {
        if (radarWebView != null && radarLoading ==true){
            radarWebView.stopLoading();
            radarWebView.clearCache(true);
            radarWebView.destroy();
        }
        stopped = true;
        radarLoading = false;
        super.onStop();
    }

    @Override
    public void onItemClick(View view, boolean isBottomView) {
        switch (view.getId()){
            case R.id.ll_hour:
                    mainActivity.hourlyForecastFragment = new HourlyForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timeZone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyForecastFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.
                            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.replaceFragment(mainActivity.hourlyForecastFragment, true);
                break;

            case R.id.rl_day:
                mainActivity.dailyForecastFragment = new DailyForecastFragment();
                Bundle dayBundle = new Bundle();
                dayBundle.putSerializable("KEY_DAY", dailyData);
                dayBundle.putString("KEY_TIMEZONE", timeZone);
                dayBundle.putInt("KEY_OFFSET", timeOffset);
                dayBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyForecastFragment.setArguments(dayBundle);
                NavigationDrawerFragment.drawerLayout.
                        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.replaceFragment(mainActivity.dailyForecastFragment, true);
                break;
        }

    }

    @Override
    public void onAddressClick(View view, int position, boolean isBottomView) {
        switch (view.getId()) {
            case R.id.tvDayItem:
                try {
                    if (weatherEntity != null) {
                        String addressFormatted = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long dateTime = weatherEntity.getDaily().getData().get(position).getTime();
                        mainActivity.hourlyWeatherFragment = HourlyWeatherFragment.newInstance(addressFormatted, timeZone, lat, lng, dateTime);
                        NavigationDrawerFragment.drawerLayout.
                                setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.replaceFragment(mainActivity.hourlyWeatherFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;

        }
    }

    @Override
    public void onItemTouch(View view, int action) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.ll_hour:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWeatherDataChanged() {
        // custom clock
        try {
            if (isTimeFormat12h() == false){
                hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));

                timeTypeText.setVisibility(View.GONE);
            }else {
                hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                timeTypeText.setText(DateFormatter.formatCurrentTime(timeOffset, "a").replaceAll("\\.",""));
                timeTypeText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }
}
