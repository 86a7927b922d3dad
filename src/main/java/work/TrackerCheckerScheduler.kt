/*
 * Keeps one periodic TrackerCheckerWorker job registered with WorkManager under a fixed unique
 * name, which schedule and cancel share.
 */
package work

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import de.solvaren.tracker.internal.work.TrackerCheckerWorker
import java.util.concurrent.TimeUnit

/**
 * Runs TrackerCheckerWorker every 15 minutes while tracking is on.
 */
class TrackerCheckerScheduler(private val workManager: WorkManager) {

    fun schedule() {
        val request = PeriodicWorkRequest.Builder(TrackerCheckerWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves a job already queued under this name untouched, so scheduling again does not
        // restart its 15-minute period.
        workManager.enqueueUniquePeriodicWork("TrackerCheckerWorker", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel() {
        workManager.cancelUniqueWork("TrackerCheckerWorker")
    }
}
