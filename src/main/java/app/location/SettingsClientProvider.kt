/*
 * Wraps the static LocationServices call so a settings client can be obtained through an
 * injectable instance.
 */
package app.location

import android.app.Activity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient

class SettingsClientProvider {
    fun getSettingsClient(activity: Activity): SettingsClient {
        return LocationServices.getSettingsClient(activity)
    }
}
