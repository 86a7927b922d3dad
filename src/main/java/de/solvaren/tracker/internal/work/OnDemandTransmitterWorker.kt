/*
 * Runs one upload of the stored events as a WorkManager job: the constructor fills the fields from
 * the tracker's injector, and doWork passes the current time and the force-upload setting to the
 * batch transmitter.
 */
package de.solvaren.tracker.internal.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import di.AppComponentProvider
import javax.inject.Inject
import settings.SettingsManager
import time.TimeController
import transmission.BatchTransmitter

/**
 * Uploads every stored event once, when asked for outside the periodic schedule.
 */
class OnDemandTransmitterWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var transmitter: BatchTransmitter

    @Inject
    lateinit var settingsManager: SettingsManager

    init {
        // Throws IllegalStateException if the tracker has not set its injector yet, so this worker
        // can only be built after initialization.
        AppComponentProvider.component().inject(this)
    }

    override suspend fun doWork(): Result {
        transmitter.flush(timeController.currentTimeMs(), settingsManager.isForceUpload())
        return Result.success()
    }
}
