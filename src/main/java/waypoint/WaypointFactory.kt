/*
 * Checks Android location fixes and converts the accepted ones into Waypoint records.
 */
package waypoint

import android.location.Location
import de.solvaren.tracker.internal.core.events.batch.Waypoint
import time.TimeController
import validation.CoordinateChecks

/**
 * Turns a location fix into a Waypoint, stamped with the tracker's clock.
 */
internal object WaypointFactory {

    /**
     * Rejects a fix with negative accuracy or with coordinates outside the degree ranges. For
     * example, latitude 91.0 fails, while exactly 90.0 or longitude -180.0 pass.
     */
    fun isValid(location: Location): Boolean =
        location.accuracy >= 0f && CoordinateChecks.isValidLatitude(location.latitude) &&
            CoordinateChecks.isValidLongitude(location.longitude)

    /**
     * The time is read from the controller at conversion, not taken from the fix. Absent speed,
     * altitude or bearing become null, and a null provider becomes the string "unknown".
     */
    fun create(location: Location, timeController: TimeController): Waypoint = Waypoint(
        trackedAtMs = timeController.currentTimeMs(),
        latitude = location.latitude,
        longitude = location.longitude,
        accuracy = location.accuracy,
        speed = if (location.hasSpeed()) location.speed else null,
        altitude = if (location.hasAltitude()) location.altitude else null,
        bearing = if (location.hasBearing()) location.bearing else null,
        provider = location.provider ?: "unknown",
    )
}
