/*
 * Binds a list of RadarModel entries to chart rows, each with a minimum and maximum temperature
 * and a coloured bar. The unit comes from AppSettings.temperature: "C", in any case, shows the
 * stored values unchanged, and any other value converts them to Fahrenheit and rounds them. The
 * bar colour depends only on the row position, not on the temperatures.
 */
package com.brisatix.weather.forecast.network.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.AppSettings;
import com.brisatix.weather.forecast.network.models.radar.RadarModel;
import com.weatherwidget.meteowether.R;

import java.util.List;

public class RadarTemperatureAdapter extends RecyclerView.Adapter {
	/**
	 * Held by reference, so getItemCount and bindChart read the owner's list as it stands.
	 */
	private List<RadarModel> models;
	private Context context;
	private AppSettings settings;
	
	public RadarTemperatureAdapter(Context context, List<RadarModel> models, AppSettings settings) {
		super();
		this.context = context;
		this.models = models;
		this.settings = settings;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindChart((TemperatureHolder) holder, position);	
	}
	
	@Override
	public int getItemCount() { return models.size(); }
	
	public TemperatureHolder inflateHolder (ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart, parent, false);
		return new TemperatureHolder(itemView);
	}
	
	public void bindChart (TemperatureHolder holder, int position) {
		// Any unit string other than "C", ignoring case, takes the Fahrenheit branch.
		if (settings.temperature.equalsIgnoreCase("C")) {
			holder.leftText.setText("" + models.get(position).minTemperature);
			holder.rightText.setText("" + models.get(position).maxTemperature);
		}else {
			// Math.round turns the converted value into a whole number of degrees before it is
			// formatted, so the label has no fractional part.
			long minFahrenheit = Math.round(WeatherUtils.celsiusToFahrenheit(models.get(position).minTemperature));
			long maxFahrenheit = Math.round(WeatherUtils.celsiusToFahrenheit(models.get(position).maxTemperature));
			holder.leftText.setText(WeatherUtils.formatTemperature(minFahrenheit));
			holder.rightText.setText(WeatherUtils.formatTemperature(maxFahrenheit));
		}
		// Bands of three positions share a colour, e.g. position 4 gets temp_color5 and position
		// 13 gets color11.
		if (position >= 0 && position < 3) {
			holder.barLayout.setBackgroundColor(context.getResources().getColor(R.color.temp_color3));
		} else if (position < 6) {
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.temp_color5));
		} else if (position < 9){
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.temp_color7));
		} else if (position < 12) {
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.temp_color9));
		} else if (position < 15) {
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.color11));
		} else if (position < 18) {
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.color13));
		} else if (position < 21) {
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.color15));
		} else if (position < 23) {
			// Positions 21 and 22 form a band of only two, because the previous test stops at 21
			// and this one at 23.
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.color16));
		} else if (position < 26) {
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.color17));
		} else if (position <= 30) {
			// Positions 26 to 30 all get color18; a position above 30 matches no branch, and its
			// bar keeps whatever background it already had.
			holder.barLayout.setBackgroundColor (context.getResources().getColor(R.color.color18));
		} 
	}
	
	/**
	 * Caches the two labels and the bar layout once per inflated row, so bindChart does not have
	 * to look them up on each bind.
	 */
	public class TemperatureHolder extends RecyclerView.ViewHolder {
		TextView leftText, rightText;
		LinearLayout barLayout;
		public TemperatureHolder(View itemView) {
			super(itemView);
			
			leftText = (TextView) itemView.findViewById(R.id.tv_temperature_chart_left);
			rightText = (TextView) itemView.findViewById(R.id.tv_temperature_chart_right);
			barLayout = (LinearLayout) itemView.findViewById(R.id.ll_temperature_chart);
		}	
	}
}
