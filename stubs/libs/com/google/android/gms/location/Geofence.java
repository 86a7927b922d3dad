// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpiresAtMillis;
    final int mTransitionTypes;

    private Geofence(Builder builder) {
        mRequestId = builder.mRequestId;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mRadius = builder.mRadius;
        mExpiresAtMillis = builder.mDuration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + builder.mDuration;
        mTransitionTypes = builder.mTransitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds without any checks, unlike Play services, which throws when the request id,
         * region or transition types are unset; GeofencingEvent uses this to build geofences
         * holding only an id.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
