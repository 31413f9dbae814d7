/*
 * Supplies a list widget with weather forecast rows, showing either an hourly or a daily forecast
 * depending on forecastMode. getCount and getItem read the daily list only when forecastMode
 * equals FeedbackConfig.FORECAST_DAILY, and the hourly list otherwise. getView inflates a row
 * once, caches its child views in a ViewHolder stored as the row's tag, and then refills that
 * holder on every bind. Temperatures, precipitation and wind speed are read from the model and
 * treated as Fahrenheit, inches and miles per hour. The constructor flags and the WeatherUtils
 * setting lookups pick the units shown.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.helper.AdHelper;
import com.brisatix.weather.forecast.network.helper.DateFormatter;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.weather.DataDay;
import com.brisatix.weather.forecast.network.models.weather.DataHour;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.google.android.gms.ads.NativeExpressAdView;
import com.weatherwidget.meteowether.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherListAdapter extends BaseAdapter {
    private int timeZoneOffset = 0; // offset from GMT
    private String timeZoneId = ""; // time zone id
    /**
     * Holds raw Objects, but getView casts every hourly entry to DataHour, so this list must
     * contain only DataHour instances whenever the adapter is in hourly mode.
     */
    private ArrayList<Object> hourlyItems;
    /**
     * Same rule as the hourly list, but every entry is cast to DataDay while the adapter is in
     * daily mode.
     */
    private ArrayList<Object> dailyItems;
    /**
     * When true, precipitation is shown in millimetres and wind in m/s or km/h. When false, the
     * model's inch and mi/h values are printed as they are.
     */
    private boolean useMetric;
    /**
     * When true, temperatures are printed as rounded model values with an "F" marker. When false,
     * each one first goes through WeatherUtils.fahrenheitToCelsius.
     */
    private boolean useFahrenheit;
    /**
     * Compared with equals in getCount, getItem and getView, so it must be non-null or each of
     * those calls throws NullPointerException.
     */
    private String forecastMode;
    /**
     * Picks the "hh:mm a" pattern over "HH:mm" for the hourly time label.
     */
    private boolean use12HourClock;

    /**
     * Used to inflate rows, resolve every label string and read the unit settings checked through
     * WeatherUtils.
     */
    private Context context;

    /**
     * Keeps the two lists passed in rather than copies, because Java assignment shares the
     * reference. Later edits by the caller therefore change what getCount and getView see.
     */
    public WeatherListAdapter(Context context, ArrayList<Object> hourlyItems, ArrayList<Object> dailyItems,String timeZoneId,int timeZoneOffset, String forecastMode, boolean useFahrenheit, boolean useMetric, boolean use12HourClock) {
        super();
        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneId = timeZoneId;
        this.forecastMode = forecastMode;
        this.useFahrenheit = useFahrenheit;
        this.useMetric = useMetric;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        // Any mode other than the daily constant falls through to the hourly list's size.
        if (forecastMode.equals(FeedbackConfig.FORECAST_DAILY)) {
            return dailyItems.size();
        }
        return hourlyItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Uses the same mode test as getCount, so a position valid for the count is valid for the
        // list chosen here.
        if (forecastMode.equals(FeedbackConfig.FORECAST_DAILY)) {
            return dailyItems.get(position);
        }
        return hourlyItems.get(position);
    }

    /**
     * The id is just the position, so an id does not stay with the same forecast entry if the
     * lists are reordered or trimmed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Tells the list widget to keep two separate pools of recycled rows, so a convertView handed
     * to getView always came from a row of the same view type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every position reports type 0, which stays below the count of 2 declared above, as the
     * widget requires.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            ViewHolder holder;


            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                holder.adsContainer.removeAllViews();
                NativeExpressAdView nativeExpressAdView = (NativeExpressAdView) getItem(position);
                AdHelper.attachNativeAd(holder.adsContainer, nativeExpressAdView);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.adsContainer.setBackgroundDrawable(null);
        } else {
            ViewHolder holder;
            // A recycled convertView already carries its holder in the tag, so inflation and the
            // findViewById lookups happen only for brand-new rows.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater li = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null root means the layout's own root layout_* attributes are
                // not applied against the list. The list widget assigns its own layout parameters
                // instead.
                convertView = li.inflate(R.layout.item_list_details_wethear, null);
                holder.hourView = (TextView) convertView.findViewById(R.id.tvTimeHour);
                holder.dateView = (TextView) convertView.findViewById(R.id.tvDateHourly);
                holder.humidityView = (TextView) convertView.findViewById(R.id.tvHumidity);
                holder.precipitationView = (TextView) convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeedView = (TextView) convertView.findViewById(R.id.tvWidSpeed);
                holder.probabilityView = (TextView) convertView.findViewById(R.id.tvPrecipProbability);
                holder.uvIndexView = (TextView) convertView.findViewById(R.id.tvUvIndex);
                holder.windChillView = (TextView) convertView.findViewById(R.id.tvWillChill);
                holder.dewPointView = (TextView) convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCoverView = (TextView) convertView.findViewById(R.id.tvCloudCover);
                holder.pressureView = (TextView) convertView.findViewById(R.id.tvPressure);
                holder.weatherIconView = (ImageView) convertView.findViewById(R.id.ivWeather);
                holder.temperatureView = (TextView) convertView.findViewById(R.id.tvTemperature);
                holder.minTemperatureView = (TextView) convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperatureView = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirectionView = (TextView) convertView.findViewById(R.id.tvWindDrect);
                holder.dayView = (TextView) convertView.findViewById(R.id.tvDay);
                holder.typeTemperatureView = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
                holder.blurView = convertView.findViewById(R.id.img_blur);

                // Storing the holder in the tag lets the else branch below recover every child
                // view without searching the hierarchy again.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // These visibilities are set on every bind because a recycled row keeps whatever state
            // its previous position left behind.
            holder.blurView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.VISIBLE);

            // This block and the daily block further down test the same field against different
            // constants, so at most one of them runs per bind.
            if (forecastMode.equals(FeedbackConfig.FORECAST_HOURLY)) {
                // Reads the hourly list directly rather than going through getItem, which gives
                // the same entry because the mode test above matches getCount's.
                DataHour dataHour = ((DataHour) hourlyItems.get(position));

                // Hourly rows show one temperature and no day label, and the daily block flips all
                // three visibilities. Each bind therefore sets them explicitly, whichever mode the
                // row last showed.
                holder.dayView.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);

                // Math.round on a double rounds half up and returns a long: 21.5 shows as 22, and
                // -2.5 shows as -2.
                if (useFahrenheit) {
                    holder.dewPointView.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dataHour.getDewPoint())));
                    holder.windChillView.setText(context.getText(R.string.details_weather_wind_chill) + " "
                            + String.valueOf(Math.round(dataHour.getApparentTemperature())));
                    // main temperature
                    holder.temperatureView.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                    holder.typeTemperatureView.setText("F");
                } else {
                    holder.dewPointView.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));

                    holder.windChillView.setText(context.getText(R.string.details_weather_wind_chill) + " "
                            + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                    // main temperature
                    holder.temperatureView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                    holder.typeTemperatureView.setText("C");
                }

                if (useMetric) {
                    // The pattern prints at most six fraction digits, drops trailing zeros and
                    // omits the decimal point for whole numbers. For example, 0.25 prints as
                    // "0.25", 0.0 as "0", and 1.2345678 as "1.234568".
                    DecimalFormat precipitationFormatter = new DecimalFormat("#.######");

                    holder.precipitationView.setText(context.getString(R.string.details_weather_precipitation) + " "
                            + precipitationFormatter.format(WeatherUtils.convertInchToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
                    // Metric wind speed is shown in m/s or km/h, depending on the setting read by
                    // isSpeedInMetersPerSecond. The imperial branch is always mi/h.
                    if (WeatherUtils.isSpeedInMetersPerSecond(context)) {
                        holder.windSpeedView.setText(context.getString(R.string.details_weather_wind_speed) + " "
                                + Math.round(WeatherUtils.mphToMetersPerSecond(dataHour.getWindSpeed())) + " "
                                + context.getString(R.string.distance_mpers));
                    } else {
                        holder.windSpeedView.setText(context.getString(R.string.details_weather_wind_speed) + " "
                                + Math.round(WeatherUtils.mphToKmh(dataHour.getWindSpeed())) + " "
                                + context.getString(R.string.distance_km));
                    }
                } else {
                    // The imperial branch concatenates the raw double, so Double.toString decides
                    // the text. A value of 0.0001 appears as "1.0E-4", while wind speed is rounded
                    // to a whole number.
                    holder.precipitationView.setText(context.getString(R.string.details_weather_precipitation) + " "
                            + dataHour.getPrecipIntensity() + " in");
                    holder.windSpeedView.setText(context.getString(R.string.details_weather_wind_speed) + " "
                            + Math.round(dataHour.getWindSpeed()) + " mi/h");
                }

                if (!use12HourClock) {
                    // The model time is multiplied by 1000L to give milliseconds. The long literal
                    // keeps the product in long arithmetic, so large second counts cannot overflow
                    // an int.
                    holder.hourView.setText(DateFormatter.formatTime(dataHour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
                } else {
                    // Removing every period turns an AM/PM marker written with dots, such as
                    // "p.m.", into "pm", which keeps the label short in locales that punctuate it.
                    holder.hourView.setText(DateFormatter.formatTime(dataHour.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
                }
                // The second text line of an hourly row is the localized date for the same instant
                // and offset as the time above it.
                holder.dateView.setText(DateFormatter.formatTimeLocalized(dataHour.getTime() * 1000L, timeZoneOffset, context));

                // Cloud cover, humidity and precipitation probability are fractions scaled to
                // percent and rounded: 0.734 becomes 73%, and 0.995 becomes 100%.
                holder.cloudCoverView.setText(
                        context.getText(R.string.lbl_cloud_cover) + " "
                                + Math.round(dataHour.getCloudCover() * 100.0) + "%");
                holder.humidityView.setText(context.getString(R.string.details_weather_humidity) + " "
                        + Math.round(dataHour.getHumidity() * 100.0) + "%");
                holder.probabilityView.setText(context.getText(R.string.precip_probability_str) + " "
                        + Math.round(dataHour.getPrecipProbability() * 100.0) + "%");
                // The UV index is appended as the model returns it, with no rounding or unit.
                holder.uvIndexView.setText(context.getString(R.string.uv_index_str) + " " + dataHour.getUvIndex());

                // The pressure unit comes from a setting rather than the useMetric flag. The hPa
                // branch rounds the value, while the mmHg branch prints whatever
                // convertPressureToMmHg returns.
                if (WeatherUtils.isPressureInMmHg(context)) {
                    holder.pressureView.setText(context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureToMmHg(dataHour.getPressure()) + " " + context.getString(R.string.mmhg_str));
                } else {
                    holder.pressureView.setText(context.getString(R.string.details_weather_pressure) + " " + Math.round(dataHour.getPressure()) + " " + context.getString(R.string.hpa_str));
                }
                // The model's icon value is mapped to a drawable resource by
                // WeatherUtils.getWeatherIcon.
                holder.weatherIconView.setImageResource(WeatherUtils.getWeatherIcon(dataHour.getIcon()));

                // The bearing is turned into a direction label by WeatherUtils.getWindDirection,
                // using the context to resolve localized text.
                holder.windDirectionView.setText(context.getString(R.string.details_weather_wind_direct) + " "
                        + WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            }

            if (forecastMode.equals(FeedbackConfig.FORECAST_DAILY)) {
                // The cast requires the daily list to hold DataDay entries, as stated on its
                // field.
                DataDay data = ((DataDay) dailyItems.get(position));
                // Daily rows show a min/max pair instead of a single temperature, which is the
                // reverse of the hourly visibilities.
                holder.dayView.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                // In daily mode the wind-chill label is built from the apparent-temperature
                // maximum, since a day carries a range rather than one apparent value.
                if (useFahrenheit) {
                    holder.windChillView.setText(context
                            .getText(R.string.details_weather_wind_chill)
                            + " "
                            + String.valueOf(Math.round(data
                            .getApparentTemperatureMax())));
                    holder.dewPointView.setText(context
                            .getString(R.string.DewPoint)
                            + ": "
                            + String.valueOf(Math.round(data.getDewPoint())));
                    holder.maxTemperatureView.setText(String.valueOf(Math
                            .round(data.getTemperatureMax())));
                    holder.minTemperatureView.setText(String.valueOf(Math
                            .round(data.getTemperatureMin())));
                } else {
                    holder.windChillView
                            .setText(context
                                    .getText(R.string.details_weather_wind_chill)
                                    + " "
                                    + String.valueOf(Math.round(WeatherUtils
                                    .fahrenheitToCelsius(data.getApparentTemperatureMax()))));
                    holder.dewPointView.setText(context.getString(R.string.DewPoint) + ": "
                            + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.getDewPoint()))));
                    holder.maxTemperatureView.setText(String
                            .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data
                                    .getTemperatureMax()))));
                    holder.minTemperatureView.setText(String
                            .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data
                                    .getTemperatureMin()))));
                }

                // The unit handling mirrors the hourly block: millimetres, plus m/s or km/h
                // depending on the speed setting, when metric; raw inches and rounded mi/h
                // otherwise.
                if (useMetric) {
                    DecimalFormat precipitationFormatter = new DecimalFormat("#.######");

                    holder.precipitationView.setText(context
                            .getString(R.string.details_weather_precipitation)
                            + " "
                            + precipitationFormatter.format(WeatherUtils.convertInchToMm(data.getPrecipIntensity())) + " "
                            + context.getString(R.string.mm_str));
                    if (WeatherUtils.isSpeedInMetersPerSecond(context)) {
                        holder.windSpeedView.setText(context.getString(R.string.details_weather_wind_speed) + " "
                                + Math.round(WeatherUtils.mphToMetersPerSecond(data.getWindSpeed())) + " "
                                + context.getString(R.string.distance_mpers));
                    } else {
                        holder.windSpeedView.setText(context.getString(R.string.details_weather_wind_speed) + " "
                                + Math.round(WeatherUtils.mphToKmh(data.getWindSpeed())) + " "
                                + context.getString(R.string.distance_km));
                    }
                } else {
                    holder.precipitationView
                            .setText(context
                                    .getString(R.string.details_weather_precipitation)
                                    + " " + data.getPrecipIntensity() + " in");
                    holder.windSpeedView.setText(context
                            .getString(R.string.details_weather_wind_speed)
                            + " " + Math.round(data.getWindSpeed()) + " mi/h");
                }
                holder.cloudCoverView.setText(
                        context.getText(R.string.lbl_cloud_cover) + " "
                                + Math.round(data.getCloudCover() * 100.0) + "%");


                // formatDayLabel receives the raw model time and the zone id. The DateFormatter
                // calls instead get the time multiplied by 1000 together with the numeric offset.
                String dateWeekDay = WeatherUtils.formatDayLabel(data.getTime(), timeZoneId, context);

                // The day view is made visible but cleared. The weekday label goes into dateView,
                // and the localized date goes into hourView.
                holder.dayView.setText("");
                holder.dateView.setText(dateWeekDay);
                holder.hourView.setText(DateFormatter.formatTimeLocalized(data.getTime() * 1000L, timeZoneOffset, context));

                holder.humidityView.setText(context.getString(R.string.details_weather_humidity) + " "
                        + Math.round(data.getHumidity() * 100.0) + "%");
                holder.probabilityView.setText(context.getText(R.string.precip_probability_str) + " "
                        + Math.round(data.getPrecipProbability() * 100.0) + "%");
                holder.uvIndexView.setText(context.getString(R.string.uv_index_str) + " " + data.getUvIndex());

                // The same pressure-unit setting and formatting as the hourly rows apply, so both
                // modes switch units together.
                if (WeatherUtils.isPressureInMmHg(context)) {
                    holder.pressureView.setText(context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureToMmHg(data.getPressure()) + " " + context.getString(R.string.mmhg_str));
                } else {
                    holder.pressureView.setText(context.getString(R.string.details_weather_pressure) + " " + Math.round(data.getPressure()) + " " + context.getString(R.string.hpa_str));
                }
                // Daily rows rely on the min/max views, so the single-temperature text view is
                // hidden as well as its layout.
                holder.temperatureView.setVisibility(View.GONE);
                holder.weatherIconView.setImageResource(WeatherUtils.getWeatherIcon(data.getIcon()));

                holder.windDirectionView.setText(context.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(data.getWindBearing(), context));
            }

        }
        // The same view is returned whether it was just inflated or recycled, so the widget can
        // hand it back later as convertView.
        return convertView;
    }

    /**
     * Caches child views so findViewById runs only when a row is inflated. Only adsContainer is
     * filled for the ad layout, and the other fields only for the forecast layout.
     */
    public class ViewHolder {

        TextView hourView;
        TextView typeTemperatureView;
        TextView dateView;
        TextView humidityView;
        TextView probabilityView;
        TextView precipitationView;
        TextView windSpeedView;
        TextView windChillView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView pressureView;
        TextView uvIndexView;
        TextView temperatureView;
        TextView minTemperatureView;
        TextView maxTemperatureView;
        TextView windDirectionView;
        TextView dayView;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        ImageView weatherIconView;
        View blurView;
        ViewGroup adsContainer;
    }
}
