/*
 * Shows the hourly forecast entries passed in through the fragment arguments, with a toolbar, the
 * address, a fixed hourly title and a bottom banner ad. onCreateView increments the shared
 * screen-open counter and calls initViews. initViews reads the hours, copies them into items and
 * builds a WeatherListAdapter in hourly mode with the timezone, offset and current unit flags. The
 * three preference-change callbacks run the base class handler first. Each then builds a new
 * adapter from the same items, so the list shows the new format or unit.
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
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;

public class HourlyForecastFragment extends BaseWeatherFragment {
    private View rootView;
    private Toolbar toolbar;
    private ListView listView;
    private WeatherListAdapter adapter;
    /**
     * List given to the adapter as its hourly list (second constructor argument), while the daily
     * fragment fills the third.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    private ArrayList<DataHour> hours = new ArrayList<DataHour>();
    private TextView addressText, timeText;
    /**
     * Stays 0 when KEY_OFFSET is absent, since Bundle.getInt returns 0 for a missing key.
     */
    private int offset = 0;
    private String addressName;
    private String timezone;
    private LinearLayout bannerLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // The same static counter that the daily fragment increments.
        FeedbackConfig.screenOpenCount += 1;
        initViews();
        return rootView;
    }

    // Copies the hourly entries into the adapter's item list
    private void copyHoursToItems() {
        // If KEY_HOURLY is missing, hours is null here, items stays empty and initViews hides the
        // list instead of throwing.
        if (hours != null) {
            items.clear();
            // Clearing before adding means a repeated copy replaces the entries instead of
            // duplicating them.
            items.addAll(hours);

        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupBanner();
        Bundle bundle = getArguments();
        // Unchecked cast: the KEY_HOURLY argument must be an ArrayList of DataHour, or a
        // ClassCastException follows when the entries are read.
        hours = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        // Runs before the adapter is created below, so the adapter starts with the hours already
        // in items.
        copyHoursToItems();
        timezone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");


        addressText.setText(addressName);
        // The heading is always the fixed hourly title; no date or time from the data is shown
        // here.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        // Hourly mode: items goes in the second slot and null in the third, the reverse of the
        // daily fragment.
        adapter = new WeatherListAdapter(getActivity(), items, null,
                timezone, offset, FeedbackConfig.hourlyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no hours, the list is hidden and the activity shows only the search-location
        // background, so no empty list appears.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackgroundOnly(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }
    public void setupBanner() {
        AdHelper.attachAd(bannerLayout, AppState.fragmentBannerAd);
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Rebuilding the adapter is how the new isTimeFormat12h() value reaches the rows.
        adapter = new WeatherListAdapter(getActivity(), items, null,
                timezone, offset, FeedbackConfig.hourlyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Same rebuild as for the time format, so isFahrenheit() is read again.
        adapter = new WeatherListAdapter(getActivity(), items, null,
                timezone, offset, FeedbackConfig.hourlyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Same rebuild, so isKilometers() is read again.
        adapter = new WeatherListAdapter(getActivity(), items, null,
                timezone, offset, FeedbackConfig.hourlyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
