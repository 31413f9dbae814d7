/*
 * Keeps the home-screen widgets supplied with weather. refreshWithAddress is reached from a manual
 * WIDGET_REFRESH intent or from an IP location reply. It either redraws from cached data younger
 * than 30 minutes or starts a fetch tagged with the place's "lat,lng" text, and onSuccess and
 * onFailure use that tag to save data, reset the widget's address state and redraw. A Handler
 * message redraws every widget every 30 minutes and empties WidgetStateStore.refreshingAddresses,
 * a static set of keys with a fetch underway that the transparent-widget service also uses. A
 * time-tick receiver redraws each minute.
 */
package com.brisatix.weather.forecast.network.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.brisatix.weather.forecast.network.helper.PermissionHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.LocationNetwork;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.WeatherLoader;
import com.brisatix.weather.forecast.network.network.LocationFinder;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.widgets.WidgetStateStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.lang.reflect.Type;

public class WidgetService extends Service implements Handler.Callback, RequestListener {
    /**
     * Assigned in onCreate; the Handler callback checks it before rescheduling.
     */
    private Context context;
    
    private LocationFinder locationResolver;
	private WeatherLoader weatherFetcher;
	private Handler handler;
    /**
     * Only messages carrying this what value are removed by scheduleRefresh and cancelRefresh or
     * acted on by handleMessage.
     */
    private final int REFRESH_MSG_ID = 22;    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	context = this;
    	
    	locationResolver = new LocationFinder(this);
    	weatherFetcher = new WeatherLoader(this);
    	
    	// The first periodic redraw comes 30 minutes after creation, and handleMessage schedules
    	// each one after that.
    	scheduleRefresh(1800000L); //default 30min
    	
        try {
			// ACTION_TIME_TICK reaches only receivers registered in code, and it arrives once a
			// minute; a registration failure is only logged.
			registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
			DebugLog.logd("register ACTION_TIME_TICK");
		} catch (Exception e) {
			DebugLog.loge(e);
		}
    }
     
    /*******************************onStartCommand********************************/
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// A start without extras, including a null intent, does nothing beyond the superclass
    	// call.
    	if(intent == null || intent.getExtras() == null ) return super.onStartCommand(intent, flags, startId);
    	try {
    		Bundle extras = intent.getExtras();
    		if(extras.containsKey("WIDGET_REFRESH")){
    			// A missing or non-Address extra makes this line or the next throw, and the catch
    			// below logs it.
    			Address addr = (Address)extras.getSerializable("ADDRESS_ENTITY");
    			DebugLog.logd("WIDGET_REFRESH MANUAL: "+addr.getFormatted_address());
    			refreshWithAddress(addr);    			
    		}    		
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    
	@Override
 	public IBinder onBind(Intent intent) {
 		// Binding is refused, so the service can only be started.
 		return null;
 	}
	
    @Override
    public void onDestroy() {
    	// Pending refresh messages are removed so the handler does not redraw after the service is
    	// gone.
    	cancelRefresh();
    	try {
    		// Unregistering throws when registration in onCreate failed, and that exception is
    		// swallowed.
    		unregisterReceiver(timeTickReceiver);	
		} catch (Exception e) {}
    	super.onDestroy();
	}    

	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		DebugLog.logd("Refresh clock");
    		WeatherUtils.updateWidgets(WidgetService.this.context);
		}
	};
	
    /*******************************refreshWithAddress******************************/
	public void refreshWithAddress(Address address){    	
    	// Offline or without an address, the method returns with no fetch and no redraw.
    	if(!UtilsLib.isNetworkConnect(context) || address == null) return;
    	DebugLog.logd("address_id: "+address.getFormatted_address());
    	
    	boolean isScreenOn = true;
    	try {
    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    		// isInteractive exists from API 21; older versions use isScreenOn. If either call
    		// throws, the screen is treated as on.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    			isScreenOn = pm.isInteractive();
	        else
	        	isScreenOn = pm.isScreenOn();    			
		} catch (Exception e) {}
    	// While the screen is off, nothing is fetched or redrawn.
    	if(!isScreenOn) return;
    	
    	// A current-location address without coordinates starts a lookup through locationResolver,
    	// which was built with this service as its listener. LocationService is started as well
    	// when location permission is granted.
    	if(address.isCurrentAddress && address.getGeometry() == null){//load current location
    		locationResolver.locate(context);
			if(PermissionHelper.getInstance().hasLocationPermission(context)){
				Intent service = new Intent(context, LocationService.class);				
				context.startService(service);
			}
    	}else{
    		double lat = address.getGeometry().getLocation().getLat();
    		double lng = address.getGeometry().getLocation().getLng();
    		
    		WeatherEntity data = ApplicationModules.getInstance().getWeatherData(context, lat, lng);

    		// A coordinate of exactly 0 on either axis skips both the redraw and the fetch.
    		if(lat != 0 && lng != 0){
	      	   // Example: data saved 10 minutes ago gives 600,000 ms, below 1,800,000, so the
	      	   // cache is used and no fetch starts.
	      	   if(data != null && (System.currentTimeMillis() - data.getUpdatedTime() < 1800000L)){
	      		   	String locationKey = WeatherUtils.getLocationKey(lat, lng);
		    		WidgetStateStore.resetWidgetAddress(locationKey);
		    		
		    		// new Handler() binds to the calling thread's looper, and the redraw runs one
		    		// second later.
		    		new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							WeatherUtils.updateWidgets(WidgetService.this.context);							
						}
					} , 1000);
	      	   }else if(!WidgetStateStore.refreshingAddresses.contains(lat+","+lng)){
	      		 // Listed until the fetch succeeds, a manual refresh or the 30-minute redraw, so
	      		 // the redraw after a failure starts no new fetch at once.
	      		 WidgetStateStore.refreshingAddresses.add(lat+","+lng);
	      		 // The tag comes back in onSuccess and onFailure as the storage and set key;
	      		 // latitude 21.0 and longitude 105.8 give "21.0,105.8".
	      		 weatherFetcher.setResponseTag(lat+","+lng);
	      		 weatherFetcher.fetchWeatherHourly(lat, lng,0);
	      	   }
      	}
    	}
	}
	
	/***********************************onSuccess***********************************/
	@Override
	public void onSuccess(RequestType requestType, String jsonString,String tag) {
		if(requestType.equals(RequestType.WEATHER_REQUEST)){
			WeatherEntity weatherEntity = WeatherUtils.parseWeather(jsonString);			
			if(weatherEntity!=null){
				weatherEntity.setUpdatedTime(System.currentTimeMillis());
				// With a null tag the data is not saved, but the reset and redraw below still run.
				if(tag != null) ApplicationModules.getInstance().saveWeatherData(context, tag, weatherEntity);
    			
    			String locationKey = tag;
	    		WidgetStateStore.resetWidgetAddress(locationKey);
	    		
	    		new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						WeatherUtils.updateWidgets(WidgetService.this.context);							
					}
				} , 1000);
	    		// Removing the key lets a later refreshWithAddress fetch this place again once its
	    		// cache is older than 30 minutes.
	    		if(WidgetStateStore.refreshingAddresses.contains(locationKey))
	    			WidgetStateStore.refreshingAddresses.remove(locationKey);	    		
	    		
			}//end if
		} else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)){
			// Returns null when the reply cannot be parsed.
			LocationNetwork locationNetwork = parseLocationNetwork(jsonString);
			Address address = new Address();
			address.isCurrentAddress = true;
			try {
				// If parsing failed, locationNetwork is null and this throws. The address then
				// keeps a null geometry, and refreshWithAddress below is skipped, since it would
				// only start another lookup.
				address.setFormatted_address(locationNetwork.getCity()+","+locationNetwork.getCountry());
				address.setGeometry(new Geometry(new com.brisatix.weather.forecast.network.models.location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
				// Stored under the key that NotificationService reads for the current location, so
				// the notification follows this place.
				PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);			
			} catch (Exception e) {
				// Fallback name taken from a string resource.
				address.setFormatted_address(getString(R.string.txt_advertisement));
			}
			// Redraws before fetching, so the widgets show the new place name straight away.
			WeatherUtils.updateWidgets(context);
			if (address.getGeometry() != null) refreshWithAddress(address);
		}
	}
    
	/**
	 * Parses in two steps, text to JsonObject and then to LocationNetwork. Malformed JSON or any
	 * other exception prints a stack trace and returns null.
	 */
	private LocationNetwork parseLocationNetwork(String jsonString){
		LocationNetwork locationNetwork = null;
		try {
			Gson gson = new Gson();
			JsonObject object = gson.fromJson(jsonString, JsonObject.class);
			Type entity = new TypeToken<LocationNetwork>() {}.getType();
			locationNetwork = gson.fromJson(object, entity);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return locationNetwork;
	}

	/************************************onFailure**********************************/
	@Override
	public void onFailure(RequestType requestType, int statusCode,String requestTag) {
		// Failures of other request types leave the widgets untouched.
		if(requestType.equals(RequestType.WEATHER_REQUEST)){
			String locationKey = requestTag;
			// The key is added again only when nothing is cached for it; handleMessage empties the
			// set on its next run.
			if(ApplicationModules.getInstance().getWeatherData(this.context, locationKey) == null)
				WidgetStateStore.refreshingAddresses.add(locationKey);
			WidgetStateStore.resetWidgetAddress(locationKey);
			
			WeatherUtils.updateWidgets(context);
		}
	}
	
	/******************************auto_refresh*******************************/
	public void scheduleRefresh(long after) {
		if (handler == null) {
			// Handler(Callback) binds to the looper of the calling thread, and here that is the
			// thread running onCreate.
			handler = new Handler(this);
		}
		// Removing any pending message first keeps at most one refresh queued; two calls in a row
		// leave one message, timed by the later call.
		handler.removeMessages(REFRESH_MSG_ID);
		Message m = new Message();
		m.what = REFRESH_MSG_ID;
		handler.sendMessageDelayed(m, after);
	}

	public void cancelRefresh() {
		if (handler != null) {
			handler.removeMessages(REFRESH_MSG_ID);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_MSG_ID:
			// Emptying the set lets the next refreshWithAddress fetch again for places whose
			// earlier fetch never succeeded.
			WidgetStateStore.refreshingAddresses.clear();
			WeatherUtils.updateWidgets(this.context);
			// The context is set in onCreate, which also makes the first schedule call.
			if (this.context != null) {
				scheduleRefresh(1800000L); //default - 30min
			}
			break;
		default:
			break;
		}
		// Returning false lets the Handler fall through to its own handleMessage, which does
		// nothing for a Handler built this way.
		return false;
	}
}
