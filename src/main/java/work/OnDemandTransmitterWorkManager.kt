/*
 * Wraps WorkManager to queue a single OnDemandTransmitterWorker run under a fixed unique name.
 */
package work

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import de.solvaren.tracker.internal.work.OnDemandTransmitterWorker

/**
 * Starts one upload right away, outside the periodic schedule.
 */
class OnDemandTransmitterWorkManager(private val workManager: WorkManager) {

    fun enqueue() {
        // With KEEP, a new enqueue is dropped while a run under this name is still pending or
        // running, so a burst of calls yields one upload.
        workManager.enqueueUniqueWork(
            "OnDemandTransmitter",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.from(OnDemandTransmitterWorker::class.java)
        )
    }
}
