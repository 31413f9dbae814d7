/*
 * Supplies a ListView-style list of search results, one row per Address showing its formatted
 * text. Tapping a row reports its position to the click listener. Row views are reused through the
 * convertView and tag holder pattern.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.weather.OnAddressClickListener;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private OnAddressClickListener clickListener;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, OnAddressClickListener clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // A fresh view is inflated and its children are cached in a holder kept as the view's tag;
        // a recycled view reuses that holder instead of calling findViewById.
        if (convertView == null) {
            holder = new SearchViewHolder();
            convertView = ((LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                    .inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        Address address = addresses.get(position);

        holder.addressText.setText(address.getFormatted_address());
        // The listener is set again on every call so that a recycled row reports its current
        // position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clickListener must be non-null, since it is called without a check.
                clickListener.onAddressClick(view, position, false);
            }
        });
        return convertView;
    }


    /**
     * Holds the two views cached per row.
     */
    public class SearchViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
