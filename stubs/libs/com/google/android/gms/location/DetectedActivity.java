// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

public final class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int STILL = 3;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private DetectedActivity() {
    }

    /** The activity a speed in metres per second suggests. */
    static int fromSpeed(float metresPerSecond) {
        if (metresPerSecond < 0.5f) {
            return STILL;
        } else if (metresPerSecond < 2.2f) {
            return WALKING;
        } else if (metresPerSecond < 3.5f) {
            return RUNNING;
        } else if (metresPerSecond < 8f) {
            return ON_BICYCLE;
        }
        return IN_VEHICLE;
    }
}
