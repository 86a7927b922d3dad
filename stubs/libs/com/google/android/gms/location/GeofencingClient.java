// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches the LocationManager's fixes and, when one crosses a geofence, sends the registered
 * PendingIntent with the extras GeofencingEvent.fromIntent reads.
 */
@SuppressLint("MissingPermission")
public class GeofencingClient {
    private static final Map<PendingIntent, Watch> sWatches = new HashMap<>();

    private final Context mContext;
    private final LocationManager mLocationManager;

    GeofencingClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The task always completes successfully, even when no provider is enabled, whereas Play
     * services fails it while location is turned off.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Watch watch = sWatches.get(pendingIntent);
        if (watch == null) {
            watch = new Watch(pendingIntent, request.mInitialTrigger);
            sWatches.put(pendingIntent, watch);
            for (String provider : mLocationManager.getProviders(true)) {
                mLocationManager.requestLocationUpdates(provider, 0L, 0f, watch, Looper.getMainLooper());
            }
        }
        for (Geofence geofence : request.mGeofences) {
            watch.mGeofences.put(geofence.mRequestId, geofence);
            watch.mInside.remove(geofence.mRequestId);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        Watch watch = sWatches.remove(pendingIntent);
        if (watch != null) {
            mLocationManager.removeUpdates(watch);
        }
        return Tasks.forResult(null);
    }

    private final class Watch implements LocationListener {
        final PendingIntent mPendingIntent;
        final int mInitialTrigger;
        final Map<String, Geofence> mGeofences = new HashMap<>();
        final Map<String, Boolean> mInside = new HashMap<>();

        Watch(PendingIntent pendingIntent, int initialTrigger) {
            mPendingIntent = pendingIntent;
            mInitialTrigger = initialTrigger;
        }

        @Override
        public void onLocationChanged(Location location) {
            Map<Integer, ArrayList<String>> crossed = new HashMap<>();
            for (Geofence geofence : new ArrayList<>(mGeofences.values())) {
                if (System.currentTimeMillis() > geofence.mExpiresAtMillis) {
                    mGeofences.remove(geofence.mRequestId);
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.mLatitude, geofence.mLongitude, distance);
                boolean inside = distance[0] <= geofence.mRadius;
                Boolean before = mInside.put(geofence.mRequestId, inside);
                int transition;
                if (before == null) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((mInitialTrigger & transition) == 0) {
                        continue;
                    }
                } else if (before != inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                } else {
                    continue;
                }
                // Only enter and exit are ever worked out, so a geofence asking only for
                // GEOFENCE_TRANSITION_DWELL never fires here, whereas Play services sends dwell
                // after the loitering delay.
                if ((geofence.mTransitionTypes & transition) != 0) {
                    if (!crossed.containsKey(transition)) {
                        crossed.put(transition, new ArrayList<String>());
                    }
                    crossed.get(transition).add(geofence.mRequestId);
                }
            }
            for (Map.Entry<Integer, ArrayList<String>> entry : crossed.entrySet()) {
                Intent fillIn = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, entry.getKey())
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, entry.getValue())
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    mPendingIntent.send(mContext, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeGeofences(mPendingIntent);
                }
            }
        }
    }
}
