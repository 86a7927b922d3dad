package de.solvaren.tracker.internal.work

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import javax.inject.Inject
import trace.TrackedEvent
import messaging.Messenger
import settings.SettingsManager
import time.TimeController
import transmission.BatchTransmitter
import tracker.persistence.TrackerDatabaseProvider
import di.AppComponentProvider

class EventBatchTransmitterWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    @Inject
    lateinit var application: Application

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var transmitter: BatchTransmitter

    @Inject
    lateinit var trackerDatabase: TrackerDatabaseProvider

    @Inject
    lateinit var messenger: Messenger

    @Inject
    lateinit var settingsManager: SettingsManager

    init {
        AppComponentProvider.component().inject(this)
    }

    override suspend fun doWork(): Result {
        val currentTimeMs = timeController.currentTimeMs()
        // The event is sent before the flush, so a run is recorded even if the flush throws.
        sendTransmitterEvent(currentTimeMs)

        // The flag is read on each run, so a changed setting applies from the next run.
        val forceUpload = settingsManager.isForceUpload()
        transmitter.flush(currentTimeMs, forceUpload)
        // Vacuum runs only after flush returns, so a throwing flush skips it.
        trackerDatabase.vacuum()
        return Result.success()
    }

    private fun sendTransmitterEvent(currentTimeMs: Long) {
        val event = TrackedEvent(
            trackedAtMs = currentTimeMs,
            source = "EventBatchTransmitter"
        )
        messenger.send(event)
    }
}
