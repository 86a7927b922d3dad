/*
 * Enqueues and cancels the uniquely named periodic job that runs EventBatchTransmitterWorker.
 */
package work

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import de.solvaren.tracker.internal.work.EventBatchTransmitterWorker
import java.util.concurrent.TimeUnit

/**
 * Runs EventBatchTransmitterWorker every 15 minutes while tracking is on.
 */
class EventBatchTransmitterScheduler(private val workManager: WorkManager) {

    /**
     * 15 minutes is WorkManager's smallest periodic interval, giving at most 96 runs a day. With
     * KEEP, a repeated schedule is ignored while the named job exists.
     */
    fun schedule() {
        val request = PeriodicWorkRequest.Builder(EventBatchTransmitterWorker::class.java, 15, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork("EventBatchTransmitterWorker", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Cancels by the same unique name that schedule uses, so the two strings must stay equal.
     */
    fun cancel() {
        workManager.cancelUniqueWork("EventBatchTransmitterWorker")
    }
}
