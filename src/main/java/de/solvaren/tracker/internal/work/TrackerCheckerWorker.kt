/*
 * Records a TrackedEvent tagged "TrackerChecker" with the current time, then asks the status
 * manager to check tracking; the three fields come from the tracker's injector while the worker is
 * constructed.
 */
package de.solvaren.tracker.internal.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.location.StatusManager
import di.AppComponentProvider
import javax.inject.Inject
import messaging.Messenger
import time.TimeController
import trace.TrackedEvent

/**
 * Checks now and then that tracking still can run, and stops or restarts it as the status says.
 */
class TrackerCheckerWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var messenger: Messenger

    @Inject
    lateinit var statusManager: StatusManager

    init {
        AppComponentProvider.component().inject(this)
    }

    override suspend fun doWork(): Result {
        // Sent before check(), so the run is announced even if the check throws.
        messenger.send(TrackedEvent(trackedAtMs = timeController.currentTimeMs(), source = "TrackerChecker"))
        statusManager.check()
        return Result.success()
    }
}
