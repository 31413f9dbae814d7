/*
 * Shows nothing. It turns the widget's intent into one for MainActivity, copying
 * KEY_LOCATION_WIDGET and adding KEY_HAS_WIDGET when a location is present, then starts it and
 * finishes immediately.
 */
package com.brisatix.weather.forecast.network.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brisatix.weather.forecast.network.MainActivity;

/**
 * Target of a tap on the home-screen widget: opens the home screen on the widget's address
 * (KEY_LOCATION_WIDGET), or just the home screen from the empty widget, and closes.
 */
public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        String location = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        // Without a location extra, MainActivity is started with no extras.
        if (location != null) {
            intent.putExtra("KEY_LOCATION_WIDGET", location);
            intent.putExtra("KEY_HAS_WIDGET", true);
        }
        // A new task, so MainActivity is created again and reads these extras in onCreate
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
