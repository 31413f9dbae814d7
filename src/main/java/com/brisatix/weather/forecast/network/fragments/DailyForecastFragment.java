/*
 * Shows the daily forecast entries passed in through the fragment arguments, under a toolbar, an
 * address line and a bottom banner ad. onCreateView increments the shared screen-open counter and
 * runs initViews. initViews reads the days, timezone, offset and address from the arguments,
 * copies the days into items and builds a WeatherListAdapter on that list. When the time format,
 * temperature unit or distance unit changes, the base class callback runs first. A new adapter is
 * then built from the same items, so the current unit and format flags reach the list.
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
import com.brisatix.weather.forecast.network.models.weather.DataDay;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;

public class DailyForecastFragment extends BaseWeatherFragment{
    private View rootView;
    private Toolbar toolbar;
    private ListView listView;
    private TextView addressText;
    private LinearLayout bannerLayout;
    private WeatherListAdapter adapter;

    /**
     * List given to the adapter as its day list (third constructor argument). It is typed Object
     * so it can be passed where the adapter expects a generic item list.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private ArrayList<DataDay> days = new ArrayList<DataDay>();

    /**
     * Stays 0 unless KEY_OFFSET is present, since Bundle.getInt returns 0 for a missing key.
     */
    private int offset = 0;
    private String timezone;
    private String addressName;


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Static counter in FeedbackConfig that the hourly fragment also increments, so it counts
        // both screens together.
        FeedbackConfig.screenOpenCount += 1;
        initViews();
        return rootView;
    }

    // Copies the daily entries into the adapter's item list
    private void copyDaysToItems() {
        // Clearing first means repeated calls replace the entries instead of appending duplicates.
        items.clear();
        items.addAll(days);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupBanner();
        Bundle bundle = getArguments();
        // Unchecked cast: the KEY_DAY argument must be an ArrayList of DataDay, or a
        // ClassCastException follows when the entries are read.
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timezone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);


        // Must run after days is read from the arguments and before the adapter is built, or the
        // list starts empty.
        copyDaysToItems();
        // Daily mode passes null for the adapter's second (hourly) list and items as the third;
        // the hourly fragment swaps them.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timezone, offset, FeedbackConfig.dailyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        // With no days, the list is hidden and the host activity shows only the search-location
        // background, so the user doesn't see an empty list.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackgroundOnly(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();

    }

    public void setupBanner() {
        AdHelper.attachAd(bannerLayout, AppState.fragmentBannerAd);
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Rebuilding the adapter, rather than notifying the old one, is how the new
        // isTimeFormat12h() value reaches the rows.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timezone, offset, FeedbackConfig.dailyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Same rebuild as for the time format, here so isFahrenheit() is read again.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timezone, offset, FeedbackConfig.dailyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Same rebuild, here so isKilometers() is read again.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timezone, offset, FeedbackConfig.dailyAdapterOption, isFahrenheit(), isKilometers(),
                isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
