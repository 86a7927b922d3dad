/*
 * Logs the most recent recorded exit of this app's process as a formatted snapshot under the
 * KILLING event topic.
 */
package app.exit

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import events.EventLogger

class ProcessExitLogger(
        private val activityManager: ActivityManager,
        private val buildManager: BuildVersionChecks,
        private val debugger: EventLogger
) {
    fun logLastExit() {
        if (buildManager.isAtLeastR()) {
            val exitReason = try {
                // A null package means the caller's own package, pid 0 means any process, and a
                // limit of 1 keeps only the latest record; an IllegalArgumentException leaves
                // nothing to log.
                activityManager.getHistoricalProcessExitReasons(null, 0, 1)
            } catch (e: IllegalArgumentException) {
                emptyList<ApplicationExitInfo>()
            }.firstOrNull()

            exitReason?.let {
                val snapshot = ExitInfoFormatter.toSnapshot(it)
                debugger.log(EventLogger.EventTopic.KILLING, snapshot.toString())
            }
        }
    }
}
