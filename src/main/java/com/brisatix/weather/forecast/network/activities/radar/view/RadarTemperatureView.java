/*
 * A FrameLayout with a temperature legend list and a button that shows or hides a panel with slide
 * animations. setupViews gets the models from RadarModelProvider and feeds them to a
 * RadarTemperatureAdapter in a vertical list. It also labels the unit from AppSettings. Each click
 * on the button flips the expanded flag and swaps the icon, the animation and the visibility to
 * match.
 */
package com.brisatix.weather.forecast.network.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.activities.radar.adapter.RadarTemperatureAdapter;
import com.brisatix.weather.forecast.network.base.BaseFrameView;
import com.brisatix.weather.forecast.network.helper.radar.RadarModelProvider;
import com.brisatix.weather.forecast.network.models.AppSettings;
import com.brisatix.weather.forecast.network.models.radar.RadarModel;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;
import java.util.List;

public class RadarTemperatureView extends BaseFrameView implements View.OnClickListener {
	private Context context;
	private RadarActivity host;
	private View contentView; 
	
	private RecyclerView recyclerView;
	private RadarTemperatureAdapter adapter;
	private List<RadarModel> items = new ArrayList<>();
	private LinearLayout panelLayout;
	private ImageView toggleIcon;
	private TextView unitText;
	private FrameLayout toggleButton;
	private Animation slideUpAnimation, slideDownAnimation;
	private AppSettings settings;
	/**
	 * Starts false while the panel has its layout-defined visibility; the first tap sets it true,
	 * which hides the panel.
	 */
	private boolean expanded = false;
	
	public RadarTemperatureView(Context context, RadarActivity host, AppSettings settings) {
		super(context);
		this.context = context;
		this.host = host;
		this.settings = settings;
		// Called only after the fields are assigned, because setupViews reads context and
		// settings.
		inflateContent();
	}
	
	public void inflateContent() {
		contentView = LayoutInflater.from(context).inflate(R.layout.subview_temperature_radar, null);
		addView(contentView);
		
		setupViews();
	}
	
	@Override	
	protected void setupViews() {
		items.clear();
		// The field now refers to the provider's returned list, and that list is the one handed to
		// the adapter below.
		items = RadarModelProvider.getRadarModels();
		
		toggleIcon = (ImageView) contentView.findViewById(R.id.iv_menu_chart_radar);
		panelLayout = (LinearLayout) contentView.findViewById(R.id.view_temperature_radar);
		toggleButton = (FrameLayout) contentView.findViewById(R.id.btn_menu_chart_radar);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_temperature_radar);
		unitText = (TextView) contentView.findViewById(R.id.tv_type_temperate_radar);
		
		adapter = new RadarTemperatureAdapter(context, items, settings);
		RecyclerView.LayoutManager layoutManager= new LinearLayoutManager (context);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		toggleButton.setOnClickListener(this);
		// Only "F", ignoring case, gives the Fahrenheit label and any other value shows Celsius,
		// while the adapter converts for any value except "C".
		if (settings.temperature.equalsIgnoreCase("F")) {
			unitText.setText("° F");
		}else {
			unitText.setText("° C");
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_menu_chart_radar) {
			// Both animations are loaded fresh on every click, so each toggle uses an animation
			// object that has not run yet.
			slideUpAnimation = AnimationUtils.loadAnimation(context,  R.anim.slide_up);
			slideDownAnimation = AnimationUtils.loadAnimation(context,  R.anim.slide_down);
	    	// Each tap inverts the flag: true gives the widen icon and hides the panel, and false
	    	// gives the compact icon and shows it again.
	    	expanded = !expanded;
			if (expanded) {
				toggleIcon.setImageResource(R.drawable.ic_button_widen);
				// The animation is attached before the visibility change, so it accompanies the
				// panel as it hides.
				panelLayout.setAnimation(slideUpAnimation);
				// INVISIBLE rather than GONE, so the hidden panel still takes up its space in the
				// layout.
				panelLayout.setVisibility(View.INVISIBLE);
			} else {
				toggleIcon.setImageResource(R.drawable.ic_button_compact);
				panelLayout.setAnimation(slideDownAnimation);
				panelLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
