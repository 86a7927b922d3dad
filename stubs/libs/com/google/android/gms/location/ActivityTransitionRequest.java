// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class ActivityTransitionRequest {
    final List<ActivityTransition> mTransitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        mTransitions = new ArrayList<>(transitions);
    }

    boolean wants(int activityType, int transitionType) {
        for (ActivityTransition transition : mTransitions) {
            if (transition.mActivityType == activityType && transition.mTransitionType == transitionType) {
                return true;
            }
        }
        return false;
    }
}
