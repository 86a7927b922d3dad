package de.solvaren.tracker.internal.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import javax.inject.Inject
import trace.TrackedEvent
import messaging.Messenger
import app.location.StatusManager
import app.tracking.lifecycle.StateController
import kotlinx.coroutines.tasks.await
import sleep.SleepModule
import waypoint.WaypointFactory
import time.TimeController
import processing.EventProcessor
import di.AppComponentProvider

class LocationCheckerWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    @Inject
    lateinit var eventProcessor: EventProcessor

    @Inject
    lateinit var client: FusedLocationProviderClient

    @Inject
    lateinit var stateController: StateController

    @Inject
    lateinit var statusManager: StatusManager

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var messenger: Messenger

    @Inject
    lateinit var sleepModule: SleepModule

    private val cancellationTokenSource = CancellationTokenSource()

    /**
     * Injecting in init makes the fields ready before doWork runs.
     */
    init {
        AppComponentProvider.component().inject(this)
    }

    override suspend fun doWork(): Result {
        // The check event is sent on every run, even when tracking is inactive.
        sendCheckEvent()
        fetchLocation()
        return Result.success()
    }

    private fun sendCheckEvent() {
        val currentTimeMs = timeController.currentTimeMs()
        val event = TrackedEvent(
            trackedAtMs = currentTimeMs,
            source = "LocationChecker"
        )
        messenger.send(event)
    }

    /**
     * The lint check is suppressed because a missing permission is handled by the
     * SecurityException catch below.
     */
    @Suppress("MissingPermission")
    private suspend fun fetchLocation() {
        if (!statusManager.isActive()) {
            return
        }

        try {
            // await suspends until one fix arrives. The result can be null when no location is
            // obtained.
            val location = client
                .getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.token
                )
                .await()

            // Null or invalid fixes are dropped without any event.
            if (location != null && WaypointFactory.isValid(location)) {
                val waypoint = WaypointFactory.create(location, timeController)
                eventProcessor.process(waypoint)
                // The sleep module sees the waypoint only after the processor has handled it.
                sleepModule.onWaypoint(waypoint)
            }
        } catch (exception: SecurityException) {
            // Only a SecurityException disables tracking, with reason PERMISSION. Other exceptions
            // propagate out of doWork.
            stateController.disableTracking(ToggleTracking.Reason.PERMISSION)
        }
    }
}
