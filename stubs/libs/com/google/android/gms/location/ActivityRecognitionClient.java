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
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is taken from the speed of the LocationManager's fixes; each change sends the
 * registered PendingIntent with the transitions the request asked for.
 */
@SuppressLint("MissingPermission")
public class ActivityRecognitionClient {
    private static final Map<PendingIntent, LocationListener> sWatches = new HashMap<>();

    private final Context mContext;
    private final LocationManager mLocationManager;

    ActivityRecognitionClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Always returns a task already completed with null, unlike Play services, whose task can
     * fail, for instance without the activity recognition permission.
     */
    public Task<Void> requestActivityTransitionUpdates(final ActivityTransitionRequest request, final PendingIntent pendingIntent) {
        removeActivityTransitionUpdates(pendingIntent);
        LocationListener listener = new LocationListener() {
            private int mActivity = -1;

            @Override
            public void onLocationChanged(Location location) {
                if (!location.hasSpeed()) {
                    return;
                }
                int activity = DetectedActivity.fromSpeed(location.getSpeed());
                if (activity == mActivity) {
                    return;
                }
                long now = SystemClock.elapsedRealtimeNanos();
                long[] events = new long[6];
                int count = 0;
                if (mActivity >= 0 && request.wants(mActivity, ActivityTransition.ACTIVITY_TRANSITION_EXIT)) {
                    events[count++] = mActivity;
                    events[count++] = ActivityTransition.ACTIVITY_TRANSITION_EXIT;
                    events[count++] = now;
                }
                if (request.wants(activity, ActivityTransition.ACTIVITY_TRANSITION_ENTER)) {
                    events[count++] = activity;
                    events[count++] = ActivityTransition.ACTIVITY_TRANSITION_ENTER;
                    events[count++] = now;
                }
                mActivity = activity;
                if (count > 0) {
                    long[] sent = new long[count];
                    System.arraycopy(events, 0, sent, 0, count);
                    try {
                        pendingIntent.send(mContext, 0, new Intent().putExtra(ActivityTransitionResult.EXTRA_EVENTS, sent));
                    } catch (PendingIntent.CanceledException e) {
                        removeActivityTransitionUpdates(pendingIntent);
                    }
                }
            }
        };
        sWatches.put(pendingIntent, listener);
        // Only providers enabled at this moment are watched, so with none enabled no transition is
        // ever sent, though the task still succeeds; Play services reads motion sensors rather
        // than location fixes.
        for (String provider : mLocationManager.getProviders(true)) {
            mLocationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        LocationListener listener = sWatches.remove(pendingIntent);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
