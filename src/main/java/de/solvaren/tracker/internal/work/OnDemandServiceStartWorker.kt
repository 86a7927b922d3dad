package de.solvaren.tracker.internal.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import javax.inject.Inject
import trace.TrackedEvent
import messaging.Messenger
import foreground.ForegroundServiceLauncher
import settings.SettingsManager
import time.TimeController
import di.AppComponentProvider

class OnDemandServiceStartWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var messenger: Messenger

    @Inject
    lateinit var settingsManager: SettingsManager

    @Inject
    lateinit var stateForegroundServiceLauncher: ForegroundServiceLauncher

    init {
        // Injecting in init makes the fields ready before doWork runs.
        AppComponentProvider.component().inject(this)
    }

    override suspend fun doWork(): Result {
        val currentTimeMs = timeController.currentTimeMs()
        // The start event is sent before the launch, so it is recorded even if launching throws.
        sendStartEvent(currentTimeMs)
        // Settings are read when the worker runs, not when it was enqueued.
        stateForegroundServiceLauncher.launch(settingsManager.currentNotification())
        return Result.success()
    }

    private fun sendStartEvent(currentTimeMs: Long) {
        val event = TrackedEvent(
            trackedAtMs = currentTimeMs,
            source = "OnDemandServiceStartWorker"
        )
        messenger.send(event)
    }
}
