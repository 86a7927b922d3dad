// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    /**
     * Stored but never read, unlike Play services, where priority picks accuracy and power use.
     */
    private final int mPriority;
    private final long mIntervalMillis;

    private LocationRequest(int priority, long intervalMillis) {
        mPriority = priority;
        mIntervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    public static final class Builder {
        private int mPriority = 102;
        private final long mIntervalMillis;

        public Builder(long intervalMillis) {
            mIntervalMillis = intervalMillis;
        }

        public Builder(int priority, long intervalMillis) {
            mPriority = priority;
            mIntervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            mPriority = priority;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(mPriority, mIntervalMillis);
        }
    }
}
