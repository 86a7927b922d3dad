// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

public final class ActivityTransitionEvent {
    private final int mActivityType;
    private final int mTransitionType;
    private final long mElapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        mActivityType = activityType;
        mTransitionType = transitionType;
        mElapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    public long getElapsedRealTimeNanos() {
        return mElapsedRealTimeNanos;
    }
}
