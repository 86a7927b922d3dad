package work

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import de.solvaren.tracker.internal.work.OnDemandServiceStartWorker

/**
 * Starts the foreground service again from a worker when the system refused to start it.
 */
class OnDemandServiceStartScheduler(private val workManager: WorkManager) {

    fun enqueue() {
        workManager.enqueueUniqueWork(
            "OnDemandServiceStart",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.from(OnDemandServiceStartWorker::class.java)
        )
    }
}
