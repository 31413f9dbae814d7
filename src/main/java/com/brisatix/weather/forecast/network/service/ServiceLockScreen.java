/*
 * Runs for as long as the lock screen is enabled, and holds a screen-on receiver only during its
 * own lifetime. The receiver is registered in onCreate and unregistered in onDestroy, so each
 * service instance has exactly one registration.
 */
package com.brisatix.weather.forecast.network.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the lock screen on while it is enabled: screen-on is delivered only to receivers
 * registered in code, so this service registers ReceiverLockScreen for it as long as it runs.
 */
public class ServiceLockScreen extends Service {
    private ReceiverLockScreen receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate rather than onStartCommand keeps repeated starts from adding a
        // second receiver.
        receiver = new ReceiverLockScreen();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This pairs with the single registration in onCreate; without it the receiver would leak
        // when the service stops.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service runs only when started.
        return null;
    }
}
