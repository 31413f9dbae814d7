/*
 * Feeds a RecyclerView with one row per DataHour, each showing a weather icon, a rounded
 * temperature and a formatted time. The time offset, unit flag and 12/24-hour flag are fixed at
 * construction. Row clicks go to an optional click listener. Every touch event on a row is also
 * reported, with its position, to a touch listener, and that report does not consume the event.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.helper.DateFormatter;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.weather.DailyClickListener;
import com.brisatix.weather.forecast.network.weather.HourlyClickListener;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;

/**
 * Adapter for hour item
 */
public class HourForecastAdapter extends RecyclerView.Adapter {
    protected Context context;
    private ArrayList<DataHour> hours;
    /**
     * Passed to DateFormatter.formatTime along with each hour's time in milliseconds.
     */
    private int timeOffset = 0;
    /**
     * is12Hour picks the "hh:mm a" pattern instead of "HH:mm".
     */
    private boolean useFahrenheit, is12Hour;
    private HourlyClickListener clickListener;
    /**
     * Must be non-null whenever rows can be touched, because onTouch calls it without a check.
     */
    private DailyClickListener touchListener;

    public HourForecastAdapter(Context context, ArrayList<DataHour> hours, int timezone,
                               boolean useFahrenheit, boolean is12Hour,
                               HourlyClickListener clickListener, DailyClickListener touchListener) {
        this.context = context;
        this.timeOffset = timezone;
        this.hours = hours;
        this.is12Hour = is12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHourViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHour((HourViewHolder) holder, position);
    }

    public HourViewHolder inflateHourViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(view);
    }

    public void bindHour(HourViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(hour.getIcon()));
        // When useFahrenheit is true the stored value is shown as it is; otherwise it is converted.
        // Values are rounded with no zero padding, unlike the day rows.
        if (useFahrenheit) {
            holder.tempText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.tempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        if (!is12Hour) {
            // hour.getTime() is multiplied by 1000L to turn seconds into milliseconds; the L
            // suffix makes the product a long.
            holder.timeText.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "HH:mm"));

        } else {
            // Removes every dot from the result, for example when the AM/PM marker contains
            // periods: "03:00 p.m." becomes "03:00 pm".
            holder.timeText.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.",""));
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onItemClick(view, false);
            }
        });
        // Returning false leaves the event unconsumed, so the click listener above still fires.
        // touchListener receives every MotionEvent on the row (down, move, up), each with the
        // bind-time position.
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListener.onItemTouch(view, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Caches the row's child views; container is private but still reachable from the enclosing
     * adapter.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText, tempText;
        public ImageView iconView;
        private LinearLayout container;

        public HourViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tvHourItem);
            tempText = (TextView) itemView.findViewById(R.id.tvTemperature);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            container = (LinearLayout) itemView.findViewById(R.id.ll_hour);
        }
    }
}
