/*
 * Feeds a RecyclerView with one row per DataDay, each showing a day label, a weather icon and the
 * day's low and high temperatures. The two framework callbacks hand off to inflateDayViewHolder
 * and bindDay. bindDay reads the days list, the time zone and the unit flag, all of which are
 * fixed at construction. Taps on a row go to two listeners, and either may be null. The list is
 * kept by reference, so any later change to it shows only after the caller notifies the adapter.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.weather.DataDay;
import com.brisatix.weather.forecast.network.weather.HourlyClickListener;
import com.brisatix.weather.forecast.network.weather.OnAddressClickListener;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;

public class DayForecastAdapter extends RecyclerView.Adapter {
    protected Context context;
    private ArrayList<DataDay> days;
    /**
     * Passed to WeatherUtils.formatDayLabel together with each day's time to build the row label.
     */
    private String timeZoneId;
    /**
     * When true, the stored temperatures are shown unchanged; when false, each one goes through
     * WeatherUtils.fahrenheitToCelsius before rounding.
     */
    private boolean useFahrenheit;
    /**
     * May be null; the container's click handler checks it before calling.
     */
    private HourlyClickListener dayListener;
    /**
     * May be null. It also decides whether the date text is underlined, and the date tap only
     * reaches a listener when this is set.
     */
    private OnAddressClickListener itemListener;

    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId,
                              boolean useFahrenheit, HourlyClickListener dayListener, OnAddressClickListener itemListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.useFahrenheit = useFahrenheit;
        this.dayListener = dayListener;
        this.itemListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateDayViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((DayViewHolder) holder, position);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. viewType is
     * ignored, so every row uses item_day.
     */
    public DayViewHolder inflateDayViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * position is final so the click handler below can capture it. The handler keeps the value
     * from bind time, not the row's later position.
     */
    public void bindDay(DayViewHolder holder, final int position) {
        DataDay day = days.get(position);

        String day_item = WeatherUtils.formatDayLabel(day.getTime(), timeZoneId, context);
        // The date is underlined only when a date tap will reach itemListener.
        if (itemListener != null) {
            // Html.fromHtml with a mode flag exists from API 24 (N); older versions take the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dateText.setText(Html.fromHtml("<u>" + day_item + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dateText.setText(Html.fromHtml("<u>" + day_item + "</u>"));
            }
        } else {
            holder.dateText.setText(day_item);
        }
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));

        // These rounded values only decide whether to add a leading zero; the text set below is
        // rounded again from the source values. For example, 9.6 rounds to 10 and is shown
        // unpadded, while 9.4 rounds to 9 and becomes "09".
        long f_max1 = Math.round(day.getTemperatureMax());
        long f_min1 = Math.round(day.getTemperatureMin());
        long c_max1 = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long c_min1 = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
        // When useFahrenheit is true the stored values are shown as they are; otherwise they go through
        // WeatherUtils.fahrenheitToCelsius. Values 0 to 9 get a leading zero, e.g. 7 → "07";
        // negative values and values of 10 or more are not padded, e.g. -3 → "-3".
        if (useFahrenheit) {
            if (f_min1 <10 && f_min1 >=0){
                holder.minTempText.setText("0"+Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (f_max1 <10 && f_max1 >=0){
                holder.maxTempText.setText("0"+Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            if (c_max1 <10 && c_max1 >=0){
                holder.maxTempText.setText("0"+Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (c_min1 <10 && c_min1 >=0){
                holder.minTempText.setText("0"+Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // The whole-row tap reports the view and false, not the position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayListener != null)
                    dayListener.onItemClick(view, false);
            }
        });

        // The date tap passes the bind-time position to itemListener.
        holder.dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null)
                    itemListener.onAddressClick(view, position, false);
            }
        });

    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * An inner (non-static) class that caches the row's child views once, so binding avoids
     * repeated findViewById calls.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText, minTempText, maxTempText;
        public ImageView iconView;
        public RelativeLayout container;

        public DayViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tvDayItem);
            minTempText = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconDay);
            container = (RelativeLayout) itemView.findViewById(R.id.rl_day);
        }
    }
}
