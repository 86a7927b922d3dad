/*
 * Requests high-accuracy fused location updates, delivered on the main looper, and passes each
 * valid fix to three consumers in turn. The EventProcessor gets it as a waypoint, then the
 * LocationSettings, then the EventSink as a LocationEvent. lastLocation is the state other classes
 * read, and it only ever holds a fix that passed validation. start must come before any fix, and
 * stop only removes the callback, so lastLocation keeps its value.
 */
package location

import android.location.Location
import android.os.Looper
import api.LocationConstants
import app.tracking.lifecycle.StateController
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import de.solvaren.tracker.LocationEvent
import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import events.EventLogger
import events.EventSink
import javax.inject.Provider
import processing.EventProcessor
import settings.LocationSettings
import time.TimeController
import waypoint.WaypointFactory

/**
 * Records every valid location fix as a Waypoint and hands it to the app as a LocationEvent.
 */
class LocationTracker(
    private val eventProcessor: EventProcessor,
    private val client: FusedLocationProviderClient,
    private val stateController: Provider<StateController>,
    private val timeController: TimeController,
    private val locationSettings: LocationSettings,
    private val eventSink: EventSink,
    private val debugger: EventLogger
) {
    var lastLocation: Location? = null
        private set

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result can carry several fixes, and each is handled in list order, so lastLocation
            // ends on the last valid one.
            result.locations.forEach(::onLocation)
        }
    }

    fun start() {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LocationConstants.locationIntervalMs()).build()
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (exception: SecurityException) {
            debugger.log(EventLogger.EventTopic.LOCATION, "Location permission missing")
            // The StateController is taken from its provider only here, on the path where the
            // location permission is missing.
            stateController.get().disableTracking(ToggleTracking.Reason.PERMISSION)
        }
    }

    fun stop() {
        client.removeLocationUpdates(callback)
    }

    private fun onLocation(location: Location) {
        if (!WaypointFactory.isValid(location)) return
        // This is set before the LocationEvent is posted, so a listener that reads lastLocation
        // sees this fix.
        lastLocation = location
        val waypoint = WaypointFactory.create(location, timeController)
        eventProcessor.process(waypoint)
        locationSettings.onWaypoint(waypoint)
        eventSink.post(LocationEvent(location))
    }
}
