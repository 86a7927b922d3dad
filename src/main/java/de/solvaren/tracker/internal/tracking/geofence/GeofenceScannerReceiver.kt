package de.solvaren.tracker.internal.tracking.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import de.solvaren.tracker.internal.core.events.batch.GeofenceTrigger
import events.EventLogger
import geofence.GeofenceEventExtractor
import java.util.Locale
import javax.inject.Inject
import bus.TrackerBus
import bus.GeofenceEventBatch
import time.TimeController
import di.AppComponentProvider

class GeofenceScannerReceiver : BroadcastReceiver() {

    @Inject
    lateinit var eventExtractor: GeofenceEventExtractor

    @Inject
    lateinit var eventBus: TrackerBus

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var debugger: EventLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // Injection happens only for the geofence action, so null or other intents return without
        // touching the DI component.
        if (intent != null && intent.action == GEOFENCE_ACTION) {
            AppComponentProvider.component().inject(this)
            handleIntent(intent)
        }
    }

    private fun handleIntent(intent: Intent) {
        // When the extractor yields no event, the broadcast is dropped without logging.
        val event = eventExtractor.extract(intent) ?: return
        // An error event is only logged and never reaches the event bus.
        if (event.hasError()) {
            val message = formatErrorCode(event.errorCode)
            debugger.log(EventLogger.EventTopic.GEOFENCE, message)
        } else {
            eventBus.post(event.toEventBatch())
        }
    }

    private fun GeofencingEvent.toEventBatch(): GeofenceEventBatch {
        // Every trigger in one batch shares this single timestamp, taken at receipt rather than
        // from the event.
        val currentTimeMs = timeController.currentTimeMs()
        val triggeringLocation = triggeringLocation
        val triggeringGeofences = triggeringGeofences
        val geofenceTriggerList: MutableList<GeofenceTrigger> = mutableListOf()

        // Without a location or geofence list the batch is still posted, with no items.
        if (triggeringLocation != null && triggeringGeofences != null) {
            val triggerReason = geofenceTransition.toReason()
            triggeringGeofences.forEach {
                val geofenceTrigger = GeofenceTrigger(
                    trackedAtMs = currentTimeMs,
                    zoneId = it.requestId,
                    reason = triggerReason,
                    latitude = triggeringLocation.latitude,
                    longitude = triggeringLocation.longitude
                )
                geofenceTriggerList.add(geofenceTrigger)
            }
        }

        return GeofenceEventBatch(
            items = geofenceTriggerList
        )
    }

    private fun Int.toReason(): GeofenceTrigger.Reason {
        // Any transition other than enter, dwell or exit throws, and the exception leaves
        // onReceive uncaught.
        return when (this) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceTrigger.Reason.ENTER
            Geofence.GEOFENCE_TRANSITION_DWELL -> GeofenceTrigger.Reason.DWELL
            Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceTrigger.Reason.EXIT
            else -> throw IllegalArgumentException("Invalid geofence transition id")
        }
    }

    private fun formatErrorCode(errorCode: Int): String {
        return String.format(Locale.getDefault(), "GeofencingEvent error code: %d", errorCode)
    }

    companion object {
        const val GEOFENCE_ACTION = "de.solvaren.tracker.action.GEOFENCE_TRIGGERED"
    }
}
