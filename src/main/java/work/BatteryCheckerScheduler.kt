/*
 * Enqueues and cancels one uniquely named periodic WorkManager job.
 */
package work

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import de.solvaren.tracker.internal.work.BatteryCheckerWorker
import java.util.concurrent.TimeUnit

/**
 * Runs BatteryCheckerWorker every 60 minutes while tracking is on.
 */
class BatteryCheckerScheduler(private val workManager: WorkManager) {

    /**
     * With the KEEP policy, an existing job of this name stays in place, so calling schedule again
     * does not restart the 60-minute period.
     */
    fun schedule() {
        val request = PeriodicWorkRequest.Builder(BatteryCheckerWorker::class.java, 60, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork("BatteryCheckerWorker", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Cancels by the same unique name that schedule uses, so the two strings must stay equal.
     */
    fun cancel() {
        workManager.cancelUniqueWork("BatteryCheckerWorker")
    }
}
