/*
 * LocationSettings keeps the most recent waypoints and switches isAsleep from them. All of this
 * happens under the object's lock in onWaypoint.
 */
package settings

import android.location.Location
import de.solvaren.tracker.internal.core.events.batch.Waypoint
import session.Session
import time.TimeController

/**
 * The sleep rule of location tracking: once the last sleepSamples waypoints stayed within the
 * wake-up distance for sleepDelay, tracking is asleep; wakeUpSamples waypoints further away wake it.
 */
class LocationSettings(
    private val timeController: TimeController,
    session: Session,
    private val sleepDelay: Long,
    private val sleepSamples: Int,
    private val wakeUpDelay: Long,
    private val wakeUpSamples: Int,
    private val maxSamples: Int,
) {
    private val waypoints = ArrayDeque<Waypoint>()
    private var movedSamples = 0

    var isAsleep: Boolean = false
        private set

    @Synchronized
    internal fun onWaypoint(waypoint: Waypoint) {
        val last = waypoints.lastOrNull()
        waypoints.addLast(waypoint)
        // The queue is capped at max(sleepSamples, maxSamples) waypoints, and the oldest are
        // dropped first.
        while (waypoints.size > maxOf(sleepSamples, maxSamples)) waypoints.removeFirst()
        if (isAsleep) {
            // This counts consecutive jumps of more than 100 m from the previous waypoint. Any
            // shorter step resets the count to 0.
            movedSamples = if (last != null && distance(last, waypoint) > WAKE_UP_DISTANCE) movedSamples + 1 else 0
            if (movedSamples >= wakeUpSamples && waypoint.trackedAtMs - last!!.trackedAtMs <= wakeUpDelay) {
                isAsleep = false
                movedSamples = 0
            }
        } else if (waypoints.size >= sleepSamples) {
            // Example: with sleepSamples 3 and sleepDelay 60000, three waypoints within 100 m of
            // the first, which was tracked at 0, put tracking to sleep once the clock reads 60000.
            val recent = waypoints.takeLast(sleepSamples)
            val first = recent.first()
            val still = recent.all { distance(first, it) <= WAKE_UP_DISTANCE }
            // The age check uses the current clock, not the newest waypoint's time.
            isAsleep = still && timeController.currentTimeMs() - first.trackedAtMs >= sleepDelay
        }
    }

    private fun distance(from: Waypoint, to: Waypoint): Float {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0]
    }

    private companion object {
        /**
         * This distance is in metres, because Location.distanceBetween reports metres.
         */
        const val WAKE_UP_DISTANCE = 100f
    }
}
