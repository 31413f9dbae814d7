// Stand-in for Google Play services' fused location provider: takes its fixes from the
// platform LocationManager (last known fix if any, else GPS/network updates on the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A new request for the same listener replaces the old one, as in Play services.
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // Nothing checks that client is connected here. Play services throws IllegalStateException
        // for an unconnected client, while this stub registers anyway and then drops and
        // unregisters on a fix that arrives while disconnected.
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(request.priority == LocationRequest.PRIORITY_NO_POWER
                ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER);
        providers.retainAll(manager.getAllProviders());
        final int[] left = {request.numUpdates};
        final android.location.LocationListener platform = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] <= 0 || !client.isConnected() || active.get(listener) != this) {
                    manager.removeUpdates(this);
                    return;
                }
                if (--left[0] <= 0) {
                    manager.removeUpdates(this);
                    active.remove(listener);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        android.location.LocationListener old = active.put(listener, platform);
        if (old != null) {
            manager.removeUpdates(old);
        }
        Location last = null;
        for (String provider : providers) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null) {
            final Location fix = last;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    platform.onLocationChanged(fix);
                }
            });
            if (request.numUpdates <= 1) {
                return;
            }
        }
        for (String provider : providers) {
            // fastestInterval serves as the platform minimum time and interval is ignored, whereas
            // Play services aims for interval and only caps delivery at fastestInterval.
            manager.requestLocationUpdates(provider, request.fastestInterval, 0f, platform, Looper.getMainLooper());
        }
    }
}
