/*
 * Shows the radar types as clickable rows and highlights the one whose type string matches
 * selectedType, ignoring case. The owner passes in the list and the current selection.
 * setSelectedType replaces the selection and rebinds the rows. A tap on a row hands its RadarType
 * to the RadarTypeListener and does not change the highlight itself.
 */
package com.brisatix.weather.forecast.network.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.activities.radar.view.RadarTypeListener;
import com.brisatix.weather.forecast.network.models.radar.RadarType;
import com.weatherwidget.meteowether.R;

import java.util.List;

public class RadarDropMenuAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<RadarType> types;
	private RadarTypeListener listener;
	/**
	 * Compared case-insensitively against each RadarType.type; a value that matches no entry
	 * leaves every row in the inactive style.
	 */
	private String selectedType;
	public RadarDropMenuAdapter(Context context, List<RadarType> types, RadarTypeListener listener, String selectedType) {
		super();
		this.context = context;
		this.types = types;
		this.listener = listener;
		this.selectedType = selectedType;
	}
	
	public void setSelectedType (String selectedType) {
		this.selectedType = selectedType;
		// Rebinds all rows, so the old highlight is cleared and the new one is drawn in the same
		// pass.
		this.notifyDataSetChanged();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((DropMenuHolder) holder, position);
	}
	
	/**
	 * Every row uses the same layout, so one view type is enough.
	 */
	@Override
	public int getItemViewType(int position) { return 0; }
	@Override
	public int getItemCount() { return types.size(); }
	
	public DropMenuHolder createHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
		return new DropMenuHolder(itemView);
	}
	
	public void bindItem (DropMenuHolder holder, int position) {
		final RadarType type = types.get(position);
		holder.titleText.setText(type.title);
		// equalsIgnoreCase returns false for a null argument, so a null selection leaves every row
		// inactive.
		if (type.type.equalsIgnoreCase(selectedType)) {
			holder.iconView.setImageResource(type.iconActive);
			holder.rootLayout.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
			holder.titleText.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.iconView.setImageResource(type.icon);
			holder.rootLayout.setBackgroundResource(R.drawable.bg_item_drop_radar);
			holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
		}
		// A new listener is set on each bind, so a recycled row reports the RadarType now at its
		// position rather than the one it showed before.
		holder.rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTypeSelected(type);
			}
		});
	}
	
	public class DropMenuHolder extends RecyclerView.ViewHolder {
		TextView titleText; 
		ImageView iconView; 
		ViewGroup rootLayout;
		public DropMenuHolder(View itemView) {
			super(itemView);
			
			titleText = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
			iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
			rootLayout = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
			
		}	
	}
}
