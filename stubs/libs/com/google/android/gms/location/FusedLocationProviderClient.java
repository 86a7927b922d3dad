// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Fixes come from every enabled provider of the LocationManager, each fix once. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private Location mLast;

            @Override
            public void onLocationChanged(Location location) {
                // One stream: a fix that another provider (the passive one, say) hands on again is
                // delivered once
                if (mLast != null && mLast.getTime() == location.getTime() && mLast.getLatitude() == location.getLatitude()
                        && mLast.getLongitude() == location.getLongitude())
                    return;
                mLast = location;
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        sListeners.put(callback, listener);
        for (String provider : mLocationManager.getProviders(true)) {
            // Each enabled provider gets the request's interval as its minimum time between fixes;
            // the priority is never read, unlike Play services, which picks accuracy and power use
            // by it.
            mLocationManager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = sListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The first fix from an enabled provider; null when none is enabled or the token is cancelled. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // The priority argument is ignored here, unlike Play services, where it chooses accuracy.
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        if (mLocationManager.getProviders(true).isEmpty()) {
            source.setResult(null);
            return source.getTask();
        }
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLocationManager.removeUpdates(this);
                source.trySetResult(location);
            }
        };
        if (token != null) {
            token.onCanceledRequested(new OnTokenCanceledListener() {
                @Override
                public void onCanceled() {
                    mLocationManager.removeUpdates(listener);
                    source.trySetResult(null);
                }
            });
        }
        for (String provider : mLocationManager.getProviders(true)) {
            mLocationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
        return source.getTask();
    }
}
