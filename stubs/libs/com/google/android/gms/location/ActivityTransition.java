// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

public final class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    final int mActivityType;
    final int mTransitionType;

    private ActivityTransition(int activityType, int transitionType) {
        mActivityType = activityType;
        mTransitionType = transitionType;
    }

    public static final class Builder {
        private int mActivityType;
        private int mTransitionType;

        public Builder setActivityType(int activityType) {
            mActivityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            mTransitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            return new ActivityTransition(mActivityType, mTransitionType);
        }
    }
}
