// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Read from the extras that ActivityRecognitionClient puts on the intent it sends. */
public final class ActivityTransitionResult {
    static final String EXTRA_EVENTS = "com.google.android.gms.location.transition.events";

    private final List<ActivityTransitionEvent> mEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        mEvents = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_EVENTS);
    }

    /** Null for an intent that no ActivityRecognitionClient sent. */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        long[] values = intent.getLongArrayExtra(EXTRA_EVENTS);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i + 2 < values.length; i += 3) {
            events.add(new ActivityTransitionEvent((int) values[i], (int) values[i + 1], values[i + 2]));
        }
        return new ActivityTransitionResult(events);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return mEvents;
    }
}
