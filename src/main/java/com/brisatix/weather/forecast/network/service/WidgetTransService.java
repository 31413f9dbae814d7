/*
 * Supplies weather to the transparent home-screen widgets. A manual WIDGET_REFRESH intent or an IP
 * location reply leads to refreshWithAddress, which redraws from cache under 30 minutes old or
 * starts a fetch tagged "lat,lng". onSuccess and onFailure use that tag to store data, reset the
 * widget's address state and redraw. Its in-flight keys live in the static
 * WidgetStateStore.refreshingAddresses set, which the regular widget service uses too, so a fetch
 * started by either service blocks the other for that place. A Handler message every 30 minutes
 * empties that set and redraws, and a time-tick receiver redraws once a minute.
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

/**
 * Same flow as WidgetService, but it redraws the transparent widgets through updateWidgets.
 */
public class WidgetTransService extends Service implements Handler.Callback, RequestListener {
    /**
     * Set in onCreate; handleMessage checks it before scheduling the next refresh.
     */
    private Context context;
    
    private LocationFinder locationResolver;
	private WeatherLoader weatherFetcher;
	private Handler handler;
    /**
     * Identifies the periodic refresh message for scheduleRefresh, cancelRefresh and
     * handleMessage.
     */
    private final int REFRESH_MSG_ID = 22;    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	context = this;
    	
    	locationResolver = new LocationFinder(this);
    	weatherFetcher = new WeatherLoader(this);
    	
    	// Queues the first 30-minute redraw, and each run of handleMessage queues the next.
    	scheduleRefresh(1800000L);
    	
        try {
			// The once-a-minute ACTION_TIME_TICK broadcast is delivered only to receivers
			// registered in code; a failure here is logged.
			registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
			DebugLog.logd("register ACTION_TIME_TICK");
		} catch (Exception e) {
			DebugLog.loge(e);
		}
    }

    /*******************************onStartCommand********************************/
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// An intent that is null or has no extras skips the refresh entirely.
    	if(intent == null || intent.getExtras() == null ) return super.onStartCommand(intent, flags, startId);
    	try {
    		Bundle extras = intent.getExtras();
    		if(extras.containsKey("WIDGET_REFRESH")){
    			// Without an Address under ADDRESS_ENTITY this cast or the log line throws, and
    			// the catch below logs the exception.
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
 		// Returning null means clients cannot bind; the service is only started.
 		return null;
 	}
	
    @Override
    public void onDestroy() {
    	// Drops any queued refresh message before the service ends.
    	cancelRefresh();
    	try {
    		// Throws when onCreate never managed to register the receiver, and the exception is
    		// ignored.
    		unregisterReceiver(timeTickReceiver);	
		} catch (Exception e) {}
    	super.onDestroy();
	}    
    
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		DebugLog.logd("Refresh clock");
    		WeatherUtils.updateWidgets(WidgetTransService.this.context);
		}
	};

	
 
    /*******************************refreshWithAddress******************************/
	public void refreshWithAddress(Address address){    	
    	// Returns without fetching or redrawing when there is no network or no address.
    	if(!UtilsLib.isNetworkConnect(context) || address == null) return;
    	DebugLog.logd("address_id: "+address.getFormatted_address());
    	
    	boolean isScreenOn = true;
    	try {
    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    		// API 21 and later use isInteractive and earlier versions isScreenOn; an exception
    		// leaves the screen treated as on.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    			isScreenOn = pm.isInteractive();
	        else
	        	isScreenOn = pm.isScreenOn();    			
		} catch (Exception e) {}
    	// A dark screen stops the refresh before any cache read or network request.
    	if(!isScreenOn) return;
    	
    	// When the current location has no coordinates yet, the lookup runs through
    	// locationResolver, whose listener is this service. LocationService also starts if
    	// location permission is held.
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

    		// Exactly 0 for latitude or longitude skips both the redraw and the fetch.
    		if(lat != 0 && lng != 0){
	      	   // Example: a cache entry 40 minutes old gives 2,400,000 ms, not below 1,800,000, so
	      	   // the branch below fetches unless the key is already listed.
	      	   if(data != null && (System.currentTimeMillis() - data.getUpdatedTime() < 1800000L)){
	      		   	String locationKey = WeatherUtils.getLocationKey(lat, lng);
		    		WidgetStateStore.resetWidgetAddress(locationKey);
		    		
		    		// The redraw is posted on the current thread's looper to run one second later.
		    		new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							WeatherUtils.updateWidgets(WidgetTransService.this.context);							
						}
					} , 1000);
	      	   }else if(!WidgetStateStore.refreshingAddresses.contains(lat+","+lng)){
	      		 // Listed until the fetch succeeds, a manual refresh or the 30-minute redraw, so
	      		 // the redraw after a failure starts no new fetch at once.
	      		 WidgetStateStore.refreshingAddresses.add(lat+","+lng);
	      		 // Latitude 48.85 and longitude 2.35 give the tag "48.85,2.35", which the
	      		 // callbacks use as the storage and set key.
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
				// A null tag skips saving, but the reset and delayed redraw below still happen.
				if (tag != null) ApplicationModules.getInstance().saveWeatherData(context, tag, weatherEntity);
    			
    			String locationKey = tag;
	    		WidgetStateStore.resetWidgetAddress(locationKey);
	    		
	    		new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						WeatherUtils.updateWidgets(WidgetTransService.this.context);							
					}
				} , 1000);
	    		// Dropping the key lets a later refresh fetch this place again once its data is
	    		// over 30 minutes old.
	    		if(WidgetStateStore.refreshingAddresses.contains(locationKey))
	    			WidgetStateStore.refreshingAddresses.remove(locationKey);	    		
	    		
			}//end if
		} else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)){
			// Null when the reply is not valid location JSON.
			LocationNetwork locationNetwork = parseLocationNetwork(jsonString);
			Address address = new Address();
			address.isCurrentAddress = true;
			try {
				// A failed parse leaves locationNetwork null and this throws. The fallback name is
				// set and geometry stays null; refreshWithAddress is then skipped, since it would
				// only start another lookup.
				address.setFormatted_address(locationNetwork.getCity()+","+locationNetwork.getCountry());
				address.setGeometry(new Geometry(new com.brisatix.weather.forecast.network.models.location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
				// NotificationService reads this same key when the current-location option is on.
				PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);			
			} catch (Exception e) {
				// The name comes from a string resource when the location reply cannot be used.
				address.setFormatted_address(getString(R.string.txt_advertisement));
			}
			// Redraws first so the widgets show the place name before weather arrives.
			WeatherUtils.updateWidgets(context);
			if (address.getGeometry() != null) refreshWithAddress(address);
		}
	}
    
	/**
	 * Converts the text to a JsonObject and then to LocationNetwork; any exception prints its
	 * stack trace and gives null.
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
		// Only weather request failures are handled; other types change nothing.
		if(requestType.equals(RequestType.WEATHER_REQUEST)){
			String locationKey = requestTag;
			// Adds the key only when no data is stored for it; the set is emptied by the next
			// handleMessage run.
			if(ApplicationModules.getInstance().getWeatherData(this.context, locationKey) == null)
				WidgetStateStore.refreshingAddresses.add(locationKey);
			WidgetStateStore.resetWidgetAddress(locationKey);
			
			WeatherUtils.updateWidgets(context);
		}
	}
	
	/******************************auto_refresh*******************************/
	public void scheduleRefresh(long after) {
		if (handler == null) {
			// The callback Handler uses the looper of the thread that first calls this method,
			// which is the one running onCreate.
			handler = new Handler(this);
		}
		// Clearing the queued message first means repeated calls leave a single pending refresh,
		// timed by the last call.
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
			// Emptying the set allows a new fetch for places whose previous fetch failed.
			WidgetStateStore.refreshingAddresses.clear();
			WeatherUtils.updateWidgets(this.context);
			// The context field is assigned in onCreate, before the first refresh is queued.
			if (this.context != null) {
				scheduleRefresh(1800000L);
			}
			break;
		default:
			break;
		}
		// Returning false passes the message on to the Handler's own handleMessage, which is empty
		// here.
		return false;
	}
}
