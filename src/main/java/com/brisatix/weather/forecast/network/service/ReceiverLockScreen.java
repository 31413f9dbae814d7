/*
 * Starts or hides the lock-screen overlay service when screen-on and boot broadcasts arrive, and
 * holds it back while a call rings or is in progress. Call state is read from TelephonyManager
 * into two flags. The LockScreen service is restarted only when the app is enabled, the
 * lock-screen option is on and neither flag is set; every other case hides the overlay through
 * WeatherUtils.
 */
package com.brisatix.weather.forecast.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brisatix.weather.forecast.network.helper.PermissionHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.utility.DebugLog;

public class ReceiverLockScreen extends BroadcastReceiver{
	/**
	 * These flags change only when phone-state permission is granted; without it they keep
	 * whatever values earlier broadcasts left on this instance.
	 */
	public volatile boolean isRinging = false;
	public volatile boolean isOffhook = false;
	
	@Override
    public void onReceive(Context context, Intent intent){
    	
		String action = intent.getAction();  
		
		if(PermissionHelper.getInstance().hasPhoneStatePermission(context)){
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (telephonyManager.getCallState()){
	        	case TelephonyManager.CALL_STATE_RINGING:
	        		DebugLog.loge("CALL_STATE_RINGING");
	        		isRinging = true;
	        		break;
	        	case TelephonyManager.CALL_STATE_OFFHOOK:
	        		DebugLog.loge("CALL_STATE_OFFHOOK");
	        		isOffhook = true;
	        		isRinging = false;
	        		break;
	        	case TelephonyManager.CALL_STATE_IDLE:
	        		DebugLog.loge("CALL_STATE_IDLE");
	        		isRinging = false;
	        		isOffhook = false;
	        		break;
	        	default:
	        	break;
	        }
		}
		
		if(WeatherUtils.isAppEnabled(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !isOffhook && !isRinging && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",context)){
        	try {
				Intent lockScreenIntent = new Intent(context, LockScreen.class);				
				// The service is stopped first, so the following startService creates a fresh
				// instance instead of reaching one that is already running.
				context.stopService(lockScreenIntent);
				lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);				
				context.startService(lockScreenIntent);
			} catch (Exception e) {
				DebugLog.loge(e);
			}			
        }else{
        	// Any other broadcast action also lands here, as does an active call or a disabled
        	// option, and each of these hides the overlay.
        	WeatherUtils.hideLockScreen(context);
        }
    }
	
}
