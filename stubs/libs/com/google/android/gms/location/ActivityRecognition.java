// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Play services app on a device; answered from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {
    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
