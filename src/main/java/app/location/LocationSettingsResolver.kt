/*
 * Checks whether the device location settings satisfy a high-accuracy request and, when they do
 * not, asks Play services to show a resolution dialog on the given activity. checkSettings builds
 * the request, gets a client from the provider and attaches only a failure listener, since success
 * needs no action. The dialog's outcome comes back to the activity under the supplied request
 * code. isLocationEnabled is a separate, direct check of the system location switch.
 */
package app.location

import android.app.Activity
import android.content.IntentSender
import android.location.LocationManager
import android.util.Log
import androidx.core.location.LocationManagerCompat
import api.LocationConstants
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.Priority

open class LocationSettingsResolver(
    private val locationManager: LocationManager,
    private val settingsClientProvider: SettingsClientProvider
) {
    fun checkSettings(activity: Activity, requestCode: Int) {
        val settingsRequest = buildSettingsRequest()
        val settingsClient = settingsClientProvider.getSettingsClient(activity)
        // The check is asynchronous, so this method returns before any dialog appears.
        settingsClient.checkLocationSettings(settingsRequest).apply {
            addOnFailureListener {
                handleSettingsException(activity, it, requestCode)
            }
        }
    }

    fun isLocationEnabled(): Boolean {
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    private fun buildSettingsRequest(): LocationSettingsRequest {
        // The interval comes from LocationConstants, so the request being checked matches the
        // app's configured update rate.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LocationConstants.locationIntervalMs()
        ).build()
        return LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
            .build()
    }

    private fun handleSettingsException(activity: Activity, e: Exception, requestCode: Int) {
        val apiException = e as ApiException
        // Only these two status codes are acted on; any other code passes without action.
        when (apiException.statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                startResolution(activity, apiException, requestCode)
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                // These settings cannot be fixed from a dialog, so the failure is only logged.
                Log.e("SolvaRen", "Settings change unavailable")
            }
        }
    }

    private fun startResolution(activity: Activity, e: Exception, requestCode: Int) {
        try {
            val resolvableException = e as ResolvableApiException
            // The result arrives in the activity's result callback, tagged with requestCode.
            resolvableException.startResolutionForResult(activity, requestCode)
        } catch (sendEx: IntentSender.SendIntentException) {
            // A failed launch is logged and not rethrown, so the caller gets no signal.
            Log.e("SolvaRen", Log.getStackTraceString(sendEx))
        }
    }
}
