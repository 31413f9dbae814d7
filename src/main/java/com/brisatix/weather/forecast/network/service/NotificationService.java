/*
 * Keeps an ongoing status-bar notification up to date with the temperature, weather summary, place
 * name and clock for one place. onHandleIntent runs refreshWeather, which picks the place, reads
 * cached weather for it, and then either shows that weather at once or asks WeatherLoader for
 * fresh data. When the data arrives, onSuccess saves it and shows it. The weather, address and
 * formattedAddress fields carry state from refreshWeather into showNotification and onSuccess, so
 * refreshWeather has to run first. Every notify and cancel call uses id 1122, so each update
 * replaces the previous notification.
 */
package com.brisatix.weather.forecast.network.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.MainActivity;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.weather.Currently;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.WeatherLoader;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.lang.reflect.Type;

public class NotificationService extends IntentService implements Response.ErrorListener, RequestListener{
	/**
	 * Weather last read from the cache or parsed from a reply; showNotification draws from it and
	 * shows nothing while it is null.
	 */
	private WeatherEntity weather;
	/**
	 * Place chosen by refreshWeather; onSuccess reads its coordinates as the key for saving
	 * fetched weather.
	 */
	private Address address = new Address();
	/**
	 * Set only when the chosen address has a location, and shown as the place line of the
	 * notification.
	 */
	private String formattedAddress;

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public NotificationService(){
		super("NotificationService");
	}

	/***************************onHandleIntent*****************************/
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, and the intent's contents are not read.
		refreshWeather();
	}

	public void refreshWeather(){
		// With the current-location option on, the place comes only from the stored
		// current-location object, and the saved list is never used as a fallback.
		boolean isLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
		Type addressType = new TypeToken<Address>() {}.getType();
		// Cleared so that a place from an earlier intent is not reused when neither source yields
		// one.
		address = null;
		if(isLocation){
			address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",addressType,this);
		}else{
			if(Preference.getAddressList(this)!=null && Preference.getAddressList(this).size()>0){
				address = Preference.getAddressList(this).get(0);
			}
		}

		// No place at all: any existing notification is removed.
		if(address == null){
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
			notificationManagerCompat.cancel(1122);	
		}

		// An address with no geometry or location is skipped, leaving the current notification as
		// it was.
		if(address!=null && address.getGeometry()!=null && address.getGeometry().getLocation()!=null){
			formattedAddress = address.getFormatted_address();
			
			double latitude = address.getGeometry().getLocation().getLat();
			double longitude = address.getGeometry().getLocation().getLng();
			weather = ApplicationModules.getInstance().getWeatherData(this, latitude,longitude);
						
			// Nothing cached: a fetch starts only while the app is enabled, and the notification
			// then comes from onSuccess.
			if(weather == null){
				if(WeatherUtils.isAppEnabled(this))
					new WeatherLoader(RequestType.NOTIFI_TEMP_WEATHER, this).fetchWeather(latitude, longitude, -1);
			}else{
				// Cached data is shown before its age is checked, so older data stays visible
				// until a fresh reply replaces it.
				showNotification();
		        // Example: data saved 20 minutes ago gives 1,200,000 ms, which is not below
		        // 900000, so a new fetch starts.
		        long interval = System.currentTimeMillis() - weather.getUpdatedTime();
		        // cached data younger than 15 minutes is used as is
		        if (interval < 900000L){
		        	DebugLog.loge("\nUse data in DB - Data updated: "+ UtilsLib.getDateTime(weather.getUpdatedTime(),"dd-MM-yyyy HH:mm:ss") );
		        }else{
		        	if(WeatherUtils.isAppEnabled(this))
						new WeatherLoader(RequestType.NOTIFI_TEMP_WEATHER, this).fetchWeather(latitude, longitude, -1);
		        }  
			}//end if - else
		}//end if	
	}//end
	
	/***********************showNotification******************************/
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotification(){
		// With the ongoing option off, the notification is cancelled instead of shown; this also
		// covers a reply that arrives after the option was turned off.
		if(!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",this)){
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
			notificationManagerCompat.cancel(1122);
		}else{
			if(weather!=null){
				Currently currentEntity = weather.getCurrently();
				String temperature;
				
				int temperatureInt = 0;
				String customTemp;
				int iconLevel; 
				// The unit is stored as a string, and anything other than "true" in any letter
				// case (null included) selects Celsius.
				Boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
				if(isFahrenheit){
					// The raw temperature is shown as °F without conversion; only the Celsius
					// branch goes through fahrenheitToCelsius.
					temperatureInt = (int) Math.round(currentEntity.getTemperature());
					customTemp = temperatureInt+"°F (" + WeatherUtils.getLocalizedSummary(currentEntity.getSummary(),this) + ")";
					// Negative readings from -1 to -130 map into 141 to 270; for example, -5
					// becomes 140 + 5 = 145. Other values pass through unchanged.
					iconLevel = temperatureInt;
					if(iconLevel>=-130 && iconLevel<=-1){
						iconLevel = 140 - iconLevel;
		        	}
				}else{
					// The stored temperature is converted here, which shows the raw value is held
					// in Fahrenheit.
					temperatureInt = (int)Math.round(WeatherUtils.fahrenheitToCelsius(currentEntity.getTemperature()));
					customTemp = temperatureInt+"°C (" + WeatherUtils.getLocalizedSummary(currentEntity.getSummary(),this) + ")";		        
					iconLevel = temperatureInt;
					// Negative readings from -1 to -60 map into 61 to 120; for example, -3 becomes
					// 63. Other values pass through unchanged.
					if(iconLevel>=-60 && iconLevel<=-1){
						iconLevel = 60 - iconLevel;
		        	}
				} 
				temperature = customTemp;
				
				RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);

				Intent messageIntent = new Intent(this, MainActivity.class);
				messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Tapping opens MainActivity, with request code 0 and no PendingIntent flags.
				PendingIntent pendinMessageIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);
			
				Notification.Builder builder = new Notification.Builder(this);			
				
				if(isFahrenheit){
					// The level argument picks which image of the drawable is shown, so the
					// status-bar icon itself shows the number.
					builder.setSmallIcon(R.drawable.temp_image_f,iconLevel);
				}else{
					builder.setSmallIcon(R.drawable.temp_image_c,iconLevel);
				}
				
			    builder.setAutoCancel(true);
			    builder.setContentIntent(pendinMessageIntent);
			    builder.setContent(remoteViews);
			    builder.setOngoing(true);
			    
			    String date24h = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
		       // check format 12/24 here
		        String time_sys = is12HourFormat() ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : date24h;
			    
			    remoteViews.setTextViewText(R.id.tv_temperature_second, temperature);
			    remoteViews.setTextViewText(R.id.tv_address_second, formattedAddress);
			    remoteViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getWeatherIcon(currentEntity.getIcon()));
			    // The large and the small image views get the same weather icon.
			    remoteViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getWeatherIcon(currentEntity.getIcon()));
			    remoteViews.setTextViewText(R.id.tv_time_system, time_sys);

                Notification notification = builder.build();
                // This is a plain assignment, so the flags set by the builder are replaced by
                // FLAG_NO_CLEAR alone, and clear-all leaves the notification in place.
                notification.flags = Notification.FLAG_NO_CLEAR;

                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
        	    notificationManager.notify(1122,notification);
			}
		}
	}

	public boolean is12HourFormat() {
		// The 12-hour setting is stored as a string and parsed the same way as the temperature
		// unit.
		return Boolean.parseBoolean(com.brisatix.weather.forecast.network.database.PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
	}
		
	/*************************onSuccess********************************/
	@Override
	public void onSuccess(RequestType requestType, String jsonString,String requestTag) {
		if(requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)){
			// parseWeather may give null; showNotification then either cancels or shows nothing.
			weather = WeatherUtils.parseWeather(jsonString);
			// Shown before the update time is stamped, because the notification does not display
			// that time.
			showNotification();
			if(weather!=null){
				// Stamping the fetch time lets the 15-minute check in refreshWeather treat this
				// data as fresh.
				weather.setUpdatedTime(System.currentTimeMillis());
				if (address != null) {
					weather.setAddressFormatted(address.getFormatted_address());
					// The fetch only starts from refreshWeather after its geometry check, so these
					// coordinates are present; as strings they form the storage key.
					String latitude = String.valueOf(address.getGeometry().getLocation().getLat());
					String longitude = String.valueOf(address.getGeometry().getLocation().getLng());
				ApplicationModules.getInstance().saveWeatherData(this, latitude, longitude, weather);
				}
			}//endif
		}
	}//end
	
	/*************************onFailure********************************/
	@Override
	public void onFailure(RequestType requestType,int statusCode,String requestTag) {	}
	
	/**
	 * Failures and Volley errors are ignored, and the notification keeps whatever it last showed.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {	}

}
