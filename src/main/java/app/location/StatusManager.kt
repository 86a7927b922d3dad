/*
 * check() compares the tracking state with the location permissions and the location service and
 * moves StateController to match, while isActive() reports whether tracking is both on and
 * possible. The controller is fetched through its Provider on each call.
 */
package app.location

import app.tracking.lifecycle.StateController
import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import events.EventLogger
import javax.inject.Provider

/**
 * Whether tracking can run: it stops tracking when a permission or the location service is gone,
 * and starts it again once what stopped it is back.
 */
class StatusManager(
    private val permissionChecker: PermissionChecker,
    private val locationServiceChecker: LocationSettingsResolver,
    private val stateController: Provider<StateController>,
    private val debugger: EventLogger
) {
    fun isActive(): Boolean = stateController.get().isTrackingActive() && canTrack()

    private fun canTrack(): Boolean =
        permissionChecker.areLocationPermissionsGranted() && locationServiceChecker.isLocationEnabled()

    fun check() {
        val controller = stateController.get()
        val permissions = permissionChecker.areLocationPermissionsGranted()
        val locationEnabled = locationServiceChecker.isLocationEnabled()
        if (controller.isTrackingActive()) {
            // Permissions are tested first, so with both missing the recorded stop reason is
            // PERMISSION.
            if (!permissions) {
                controller.disableTracking(ToggleTracking.Reason.PERMISSION)
            } else if (!locationEnabled) {
                controller.disableTracking(ToggleTracking.Reason.LOCATION_SERVICE)
            }
        } else {
            // Only a stop made with a non-FORCE reason while tracking ran leaves autoStopReason
            // set; otherwise nothing restarts.
            val reason = controller.autoStopReason ?: return
            if (permissions && locationEnabled) {
                debugger.log(EventLogger.EventTopic.STATE, "Tracking can run again after $reason")
                // enableTracking clears autoStopReason, so a later check() does not enable
                // tracking again.
                controller.enableTracking(reason)
            }
        }
    }
}
