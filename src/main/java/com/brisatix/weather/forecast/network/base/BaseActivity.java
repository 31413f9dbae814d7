/*
 * Base activity for the app's screens. On create it passes itself to ActivityContext, builds a
 * loading dialog and registers with the temperature, distance and time-format refreshers; on
 * destroy it dismisses its dialogs and unregisters from the same three. It hides the soft keyboard
 * when a tap ends outside a focused EditText and forwards activity results to each fragment the
 * support fragment manager returns. The listener and request callbacks are empty defaults for
 * subclasses to override.
 */
package com.brisatix.weather.forecast.network.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.activities.ActivityContext;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.network.RequestListener;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig.DistanceRefresher;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig.TemperatureRefresher;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig.TimeFormat;
import com.brisatix.weather.forecast.network.weather.listener.distance.DistanceUnitListener;
import com.brisatix.weather.forecast.network.weather.listener.location.LocationChangeListener;
import com.brisatix.weather.forecast.network.weather.listener.timeformat.TimeFormatListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
		implements BaseView, TimeFormatListener, LocationChangeListener, DistanceUnitListener,
		RequestListener, Response.ErrorListener {
	
	private ProgressDialog progressDialog;
	private MaterialDialog dialog;
	
	// Hides the keyboard when a touch ends outside the focused EditText
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Focus is read before dispatch, so the check below runs only if an EditText held focus
		// when the event arrived.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);
		
		if (v instanceof EditText && getCurrentFocus() != null) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Maps the raw screen point into the parent's coordinates so it can be compared with
			// getLeft and getRight. Example: a view at left 100 that sits at screen x 150, touched
			// at raw x 140, gives 140 + 100 - 150 = 90, which is left of 100, so the tap counts as
			// outside.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];
			
			// The right edge is exclusive and the bottom edge inclusive, and only the finger-up
			// action hides the keyboard.
			if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight()
					|| y < w.getTop() || y > w.getBottom()) ) {
				// Any exception while hiding the keyboard is ignored, and the result from super is
				// returned either way.
				try {
					InputMethodManager imm = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before a subclass's setContentView inflates fragments that ask for it
		ActivityContext.setInstance(this);
		createLoadingDialog();
		TemperatureRefresher.register(this);
		DistanceRefresher.register(this);
		TimeFormat.register(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		List<Fragment> listFragment = getSupportFragmentManager().getFragments();
		// getFragments can hold null entries, hence the check; fragments get the result before the
		// superclass handles it.
		for (Fragment fragment: listFragment) {
			if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set again on every resume, so ActivityContext holds whichever of these activities came
		// to the foreground last.
		ActivityContext.setInstance(this);
	}
	
	public void onViewAttached() {
		
	}
	
	private void createLoadingDialog() {
		dialog = WeatherUtils.createLoadingDialog(this);
	}
	
	public void dismissProgress() {
		// Does nothing when no progress dialog exists or it is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	public void dismissDialog() {
		// Exceptions from dismiss are swallowed, so the teardown in onDestroy carries on.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	public Context getActivityContext() {
		return this;
	}
	
	public Context getContext() {
		return this;
	}
	
	@Override
	public void onTimeFormatChanged() {
		
	}
	
	@Override
	public void onWeatherDataChanged() {
		
	}
	
	@Override
	public void onTemperatureUnitChanged() {
		
	}
	
	@Override
	public void onDistanceUnitChanged() {
		
	}
	
	@Override
	public void onSuccess(RequestType type, String response, String key) {
		
	}
	
	@Override
	public void onFailure(RequestType type, int errorCode, String error) {
		
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		
	}
	
	@Override
	protected void onDestroy() {
		dismissProgress();
		dismissDialog();
		dialog = null;
		progressDialog = null;
		// Unregisters from the same three refreshers registered in onCreate, before
		// super.onDestroy runs.
		TemperatureRefresher.unregister(this);
		DistanceRefresher.unregister(this);
		TimeFormat.unregister(this);
		super.onDestroy();
	}
}
