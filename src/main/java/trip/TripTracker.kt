package trip

import android.content.SharedPreferences
import app.location.PermissionChecker
import events.EventLogger

/**
 * Beacon scanning for trips: it runs while tracking is on and Bluetooth may be used, and stops on
 * movement for the task that asks for it. Its state is kept in the trip state store.
 */
class TripTracker(
    private val permissionChecker: PermissionChecker,
    private val tripStateStore: SharedPreferences,
    private val debugger: EventLogger
) {

    fun start() {
        if (!permissionChecker.areBluetoothPermissionsGranted()) {
            debugger.log(EventLogger.EventTopic.BEACON, "Bluetooth permissions missing")
            return
        }
        tripStateStore.edit().putBoolean(SCANNING, true).apply()
    }

    fun stop() {
        tripStateStore.edit().putBoolean(SCANNING, false).apply()
    }

    private companion object {
        const val SCANNING = "scanning"
    }
}
