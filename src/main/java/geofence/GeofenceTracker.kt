/*
 * Places exit-only geofences through the GeofencingClient and listens on the EventSink for both
 * location fixes and geofence batches. start and stop toggle the subscription. The first fence
 * comes from LocationTracker's lastLocation or, failing that, from the next LocationEvent. Each
 * batch goes to the EventProcessor before the fence is moved. running and fenced are the only
 * state, and stop clears both, so a later start begins afresh.
 */
package geofence

import android.app.PendingIntent
import bus.GeofenceEventBatch
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import de.solvaren.tracker.LocationEvent
import de.solvaren.tracker.internal.core.events.batch.GeofenceTrigger
import events.EventLogger
import events.EventSink
import location.LocationTracker
import org.greenrobot.eventbus.Subscribe
import processing.EventProcessor

/**
 * Keeps one geofence around the last known location, or the first fix when none was known at the
 * start; leaving it records the trigger and moves the fence to where it was left.
 */
class GeofenceTracker(
    private val pendingIntent: PendingIntent,
    private val eventProcessor: EventProcessor,
    private val geofencingClient: GeofencingClient,
    private val locationTracker: LocationTracker,
    private val eventSink: EventSink,
    private val debugger: EventLogger
) {
    private var running = false
    /**
     * Set only after addGeofences returns without a SecurityException; while it is false, each
     * LocationEvent tries again to place a fence.
     */
    private var fenced = false

    fun start() {
        if (running) return
        running = true
        eventSink.register(this)
        locationTracker.lastLocation?.let { addFence(it.latitude, it.longitude) }
    }

    fun stop() {
        if (!running) return
        running = false
        fenced = false
        eventSink.unregister(this)
        // Removes every fence registered with this PendingIntent, not only the last one added.
        geofencingClient.removeGeofences(pendingIntent)
    }

    @Subscribe
    fun onLocationEvent(event: LocationEvent) {
        if (!fenced) addFence(event.location.latitude, event.location.longitude)
    }

    @Subscribe
    fun onGeofenceEventBatch(batch: GeofenceEventBatch) {
        eventProcessor.sendEvents(batch.items)
        // Only the newest EXIT in the batch moves the fence. For example, exits at A and then B
        // leave one fence at B, while a batch with no EXIT keeps the current fence.
        batch.items.lastOrNull { it.reason == GeofenceTrigger.Reason.EXIT }?.let {
            geofencingClient.removeGeofences(pendingIntent)
            addFence(it.latitude, it.longitude)
        }
    }

    private fun addFence(latitude: Double, longitude: Double) {
        // The fence is a 150 m circle that never expires and reports exits only, and its request
        // id is made from a fixed prefix and the coordinates.
        val geofence = Geofence.Builder()
            .setRequestId("solvaren_$latitude,$longitude")
            .setCircularRegion(latitude, longitude, RADIUS_METERS)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
        val request = GeofencingRequest.Builder().addGeofence(geofence).build()
        try {
            geofencingClient.addGeofences(request, pendingIntent)
            fenced = true
        } catch (exception: SecurityException) {
            debugger.log(EventLogger.EventTopic.GEOFENCE, "Geofence not added: ${exception.message}")
        }
    }

    private companion object {
        const val RADIUS_METERS = 150f
    }
}
