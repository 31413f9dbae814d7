/*
 * Shows the hourly forecast for one location and requested time. newInstance stores the arguments,
 * and onCreate reads them back and creates a WeatherLoader only when an address is present.
 * onCreateView inflates the layout, sets up the toolbar and banner, then calls loadHourlyWeather.
 * That method first tries the cache and otherwise starts a network request. onSuccess parses the
 * response, displays it through showWeather and caches it. showWeather converts the hour offset to
 * milliseconds, sets the date header once per view and rebuilds the list adapter.
 */
package com.brisatix.weather.forecast.network.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.adapter.WeatherListAdapter;
import com.brisatix.weather.forecast.network.helper.AdHelper;
import com.brisatix.weather.forecast.network.helper.DateFormatter;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.network.WeatherLoader;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseWeatherFragment {

    private View progressBar;
    private View rootView;
    private String addressName, timeZone;
    private Toolbar toolbar;
    private TextView addressText, timeText;
    private LinearLayout bannerLayout;
    private ArrayList<Object> hourItems = new ArrayList<>();
    private WeatherListAdapter adapter;
    private ListView hourlyListView;
    private double longitude, latitude;
    private long time;
    private int offsetMillis = 0;
    private WeatherLoader hourlyRequest;
    private boolean headerShown = false;

    /**
     * Packs the address, time zone, coordinates and requested time into the arguments bundle.
     * onCreate reads them back under the same keys, and the address key decides whether anything
     * is loaded.
     */
    public static HourlyWeatherFragment newInstance(String address, String timeZone, double latitude, double longitude, long timeRequest) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + address);

        args.putString("address_name", address);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", timeRequest);

        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without an address argument the fields stay unset and no loader is created. onCreateView
        // then falls back to the superclass view and nothing is requested.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");

            hourlyRequest = new WeatherLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyWeather();
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return rootView;
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyListView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        setupBanner();

        // The spinner stays visible until cached data is shown, the request finishes or fails, or
        // no network is found.
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        // Reset for every newly inflated view, so that view's header gets its date from the first
        // data shown into it.
        headerShown = false;

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadHourlyWeather() {
        // The cache key is the coordinates' location key, a comma, and the requested time. A hit
        // skips the network entirely.
        WeatherEntity data = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), WeatherUtils.getLocationKey(latitude, longitude) + "," + time);
        if (data != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(data);
        } else {
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // hourlyRequest is non-null here because this path runs only after addressName was
                // set, which is the same branch in onCreate that created the loader.
                hourlyRequest.loadHourlyWeather(latitude, longitude, time);
            }
        }
    }

    public void setupBanner() {
        AdHelper.attachAd(bannerLayout, AppState.fragmentBannerAd);
    }

    private void setHourlyItems(List<DataHour> hour) {
        if (hour != null) {
            // A null list leaves the previous items in place. Otherwise the list is replaced in
            // full, and the adapter is given this same list object.
            hourItems.clear();
            hourItems.addAll(hour);
        }
    }

    public void showWeather(WeatherEntity data) {
        if (data != null) {
            // The offset is given in hours; keep the previous value if it can't be parsed
            try {
                // For example, an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms, and "-7"
                // gives -25,200,000 ms.
                offsetMillis = (int) (Float.parseFloat(data.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
            // The date header is set once per view, using the offset from the first data shown.
            // Later refreshes leave it unchanged.
            if (!headerShown) {
                // time is multiplied by 1000, so it is treated as seconds, and offsetMillis is
                // passed along when it is formatted.
                timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatTimeLocalized(time * 1000, offsetMillis, getContext()));
                headerShown = true;
            }

            setHourlyItems(data.getHourly().getData());

            timeZone = data.getTimezone();
            // A new adapter is built on each call, reading the Fahrenheit, kilometre and 12-hour
            // preferences at that moment.
            adapter = new WeatherListAdapter(getActivity(), hourItems, null, data.getTimezone(), offsetMillis, FeedbackConfig.hourlyAdapterOption, isFahrenheit(), isKilometers(), isTimeFormat12h());
            hourlyListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty forecast hides the list and changes the main activity's home image instead.
            if (hourItems.size() == 0) {
                hourlyListView.setVisibility(View.GONE);
                mainActivity.setHomeImage(R.drawable.bg_search_location);
            } else {
                hourlyListView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        super.onSuccess(requestType, response, tag);
        // Hidden for every request type, before the type check.
        progressBar.setVisibility(View.GONE);
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the loader's requesting flag once the hourly response arrives.
            hourlyRequest.setRequesting(false);
            WeatherEntity wd = WeatherUtils.parseWeather(response);
            if (wd != null) {
                try {
                    // Only parsed data with a currently block is shown and cached; other results
                    // are dropped without notice. Exceptions from showing or saving are logged,
                    // not thrown.
                    if (wd.getCurrently() != null) {
                        showWeather(wd);
                        // Saved under the callback tag rather than the time field. A later cache
                        // hit in loadHourlyWeather therefore needs the tag to hold the same value
                        // as time.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), WeatherUtils.getLocationKey(latitude, longitude) + "," + tag, wd);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMsg) {
        super.onFailure(requestType, errorCode, errorMsg);
        // A failure only stops the spinner. No message is shown and the list keeps whatever it
        // held.
        progressBar.setVisibility(View.GONE);
    }
}
