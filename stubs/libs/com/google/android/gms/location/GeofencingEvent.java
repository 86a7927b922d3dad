// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** Read from the extras that GeofencingClient puts on the intent it sends. */
public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.geofence.transition";
    static final String EXTRA_IDS = "com.google.android.gms.location.geofence.ids";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.geofence.location";

    private final int mTransition;
    private final List<Geofence> mGeofences;
    private final Location mLocation;

    private GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        mTransition = transition;
        mGeofences = geofences;
        mLocation = location;
    }

    /** Null for an intent that no GeofencingClient sent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences, (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }

    public Location getTriggeringLocation() {
        return mLocation;
    }
}
