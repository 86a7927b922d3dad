/*
 * Keeps one periodic LocationCheckerWorker job registered with WorkManager under a fixed unique
 * name, which schedule and cancel share.
 */
package work

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import de.solvaren.tracker.internal.work.LocationCheckerWorker
import java.util.concurrent.TimeUnit

/**
 * Runs LocationCheckerWorker every 15 minutes while tracking is on.
 */
class LocationCheckerScheduler(private val workManager: WorkManager) {

    fun schedule() {
        val request = PeriodicWorkRequest.Builder(LocationCheckerWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves a job already queued under this name in place, so repeated schedule calls
        // don't restart its 15-minute period.
        workManager.enqueueUniquePeriodicWork("LocationCheckerWorker", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel() {
        workManager.cancelUniqueWork("LocationCheckerWorker")
    }
}
