/*
 * Wraps Android SDK-level checks in instance methods so they can be passed around as a dependency.
 * Two of the checks return true whatever the device runs.
 */
package app.exit;

import android.os.Build;

public final class BuildVersionChecks {

    public BuildVersionChecks() {
    }

    /**
     * Returns true regardless of the device's API level.
     */
    public final boolean isBaseSupported() {
        return true;
    }

    public final boolean isDefaultSupported() {
        return true;
    }

    public final boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public final boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * True on Tiramisu (API level 33) and every later release.
     */
    public final boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
