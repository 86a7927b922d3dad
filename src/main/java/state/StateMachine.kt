/*
 * Carries out the side effects of switching tracking on or off. It records a ToggleTracking event,
 * starts or stops the trackers, and queues an upload after stopping. It notifies the app through
 * the EventSink unless the reason is FORCE.
 */
package state

import app.exit.ProcessExitLogger
import de.solvaren.tracker.AutoStartEvent
import de.solvaren.tracker.AutoStopEvent
import de.solvaren.tracker.Reason
import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import events.EventLogger
import events.EventSink
import processing.EventProcessor
import time.TimeController
import upload.UploadConditions
import work.OnDemandTransmitterWorkManager

/**
 * What turning tracking on or off does: records it, starts or stops the trackers, uploads what is
 * left, and tells the app when it happened on its own.
 */
class StateMachine(
    private val trackerManager: TrackerManager,
    private val eventProcessor: EventProcessor,
    private val onDemandTransmitter: OnDemandTransmitterWorkManager,
    private val uploadConditions: UploadConditions,
    private val exitReasonReader: ProcessExitLogger,
    private val timeController: TimeController,
    private val eventSink: EventSink,
    private val debugger: EventLogger
) {
    /**
     * The processor is enabled before the ToggleTracking event is processed, and disabled only
     * after it, so the event is processed while the processor is enabled in both directions.
     */
    internal fun onTrackingEnabled(reason: ToggleTracking.Reason, restart: Boolean) {
        eventProcessor.enable()
        eventProcessor.process(ToggleTracking(timeController.currentTimeMs(), true, reason))
        debugger.log(EventLogger.EventTopic.STATE, "Tracking enabled: $reason")
        trackerManager.start(uploadConditions.currentNotification())
        // A restart logs the last process exit and reports RESTART whatever the reason. Otherwise
        // only a reason other than FORCE is reported.
        if (restart) {
            exitReasonReader.logLastExit()
            eventSink.post(AutoStartEvent(Reason.RESTART))
        } else if (reason != ToggleTracking.Reason.FORCE) {
            eventSink.post(AutoStartEvent(reason.toPublic()))
        }
    }

    internal fun onTrackingDisabled(reason: ToggleTracking.Reason) {
        eventProcessor.process(ToggleTracking(timeController.currentTimeMs(), false, reason))
        debugger.log(EventLogger.EventTopic.STATE, "Tracking disabled: $reason")
        trackerManager.stop()
        eventProcessor.disable()
        // The upload is queued after the trackers stop and the processor is disabled.
        onDemandTransmitter.enqueue()
        if (reason != ToggleTracking.Reason.FORCE) {
            eventSink.post(AutoStopEvent(reason.toPublic()))
        }
    }

    /**
     * Only LOCATION_SERVICE and PERMISSION keep their meaning; every other reason becomes UNKNOWN.
     */
    private fun ToggleTracking.Reason.toPublic(): Reason = when (this) {
        ToggleTracking.Reason.LOCATION_SERVICE -> Reason.LOCATION_SERVICE
        ToggleTracking.Reason.PERMISSION -> Reason.PERMISSION
        else -> Reason.UNKNOWN
    }
}
