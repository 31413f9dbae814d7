/*
 * A FrameLayout holding a two-column grid of radar types for the user to pick from. On
 * construction it loads the types and reads the stored selection, defaulting to and saving the
 * first type when none is stored, then builds the adapter with that selection. As the adapter's
 * listener it receives taps. When the device is online it saves the choice, moves the highlight
 * and tells the hosting RadarActivity.
 */
package com.brisatix.weather.forecast.network.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.activities.radar.adapter.RadarDropMenuAdapter;
import com.brisatix.weather.forecast.network.base.BaseFrameView;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.radar.RadarTypeProvider;
import com.brisatix.weather.forecast.network.models.radar.RadarType;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseFrameView implements RadarTypeListener {
	private RecyclerView recyclerView;
	private Context context;
	private RadarActivity host;
	private View contentView;
	private RadarDropMenuAdapter adapter;
	private List<RadarType> types = new ArrayList<>();
	private String selectedType = "";
	
	public RadarDropMenuView(Context context, RadarActivity host) {
		super(context);
		this.host = host;
		this.context = context;
		// Runs after context is assigned, because inflation and loading read this field, and the
		// superclass constructor runs before it is set.
		inflateContent();
	}
	public void inflateContent() {
		// Inflating with a null parent drops the layout root's own layout params; addView then
		// applies FrameLayout's defaults.
		contentView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
		addView(contentView);
		// loadTypes must run before setupViews, because the adapter is built with the selectedType
		// that loadTypes resolves.
		loadTypes();
		setupViews();
	}
	
	private void loadTypes () {
		types.clear();
		types.addAll(RadarTypeProvider.getRadarTypes(context));
		selectedType = PreferenceHelper.getRadarType(context);
		if (selectedType.isEmpty()) {
			// When no preference is stored, RadarTypeProvider must return at least one type, or
			// get(0) throws.
			selectedType = types.get(0).type;
			PreferenceHelper.setRadarType(context, selectedType);
		}
	}
	
	@Override
	protected void setupViews() {
		adapter = new RadarDropMenuAdapter(context, types, this, selectedType);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_drop_menu);
		RecyclerView.LayoutManager layoutManager= new GridLayoutManager (context, 2);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
	}
	
	@Override 
	public void onTypeSelected (RadarType type) {
		// With no connection only a toast is shown, and the stored type, the highlight and the
		// host all stay as they were.
		if (!UtilsLib.isNetworkConnect(context)) {
			UtilsLib.showToast(context, context.getString(R.string.network_not_found));
		} else {
			selectedType = type.type;
			PreferenceHelper.setRadarType(context, selectedType);
			adapter.setSelectedType(selectedType);
			host.onRadarTypeChanged(type);
		}
	}
}
