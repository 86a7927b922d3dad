/*
 * Switches the whole tracking stack on and off as one unit. start brings up the foreground
 * service, then each tracker, then the periodic work. stop undoes the same steps in exactly the
 * reverse order. Trackers arrive as providers and are fetched with get() only inside start and
 * stop, so constructing the manager builds none of them.
 */
package state

import android.app.Notification
import app.activity.ActivityTransitionTracker
import battery.BatterySettingsTracker
import connectivity.ConnectivityTracker
import foreground.ForegroundServiceLauncher
import geofence.GeofenceTracker
import javax.inject.Provider
import location.LocationTracker
import motion.AccelerationTracker
import motion.StepTracker
import trip.TripTracker
import work.BatteryCheckerScheduler
import work.EventBatchTransmitterScheduler
import work.LocationCheckerScheduler
import work.TrackerCheckerScheduler

/**
 * Starts and stops every tracker, the foreground service and the periodic checks together. The
 * trackers are built on the first start.
 */
class TrackerManager(
    private val foregroundServiceLauncher: ForegroundServiceLauncher,
    private val activityTransitionTracker: Provider<ActivityTransitionTracker>,
    private val connectivityTracker: Provider<ConnectivityTracker>,
    private val accelerationTracker: Provider<AccelerationTracker>,
    private val locationTracker: Provider<LocationTracker>,
    private val tripTracker: Provider<TripTracker>,
    private val geofenceTracker: Provider<GeofenceTracker>,
    private val stepTracker: Provider<StepTracker>,
    private val batterySettingsTracker: Provider<BatterySettingsTracker>,
    private val eventBatchTransmitterScheduler: EventBatchTransmitterScheduler,
    private val trackerCheckerScheduler: TrackerCheckerScheduler,
    private val locationCheckerScheduler: LocationCheckerScheduler,
    private val batteryCheckerScheduler: BatteryCheckerScheduler
) {
    /**
     * The notification goes straight to the foreground service launcher and may be null. Periodic
     * work is scheduled only after every tracker has started. If any step throws, the steps before
     * it stay in effect, because nothing here rolls them back.
     */
    fun start(notification: Notification?) {
        foregroundServiceLauncher.launch(notification)
        locationTracker.get().start()
        activityTransitionTracker.get().start()
        geofenceTracker.get().start()
        connectivityTracker.get().start()
        accelerationTracker.get().start()
        stepTracker.get().start()
        batterySettingsTracker.get().start()
        tripTracker.get().start()
        eventBatchTransmitterScheduler.schedule()
        trackerCheckerScheduler.schedule()
        locationCheckerScheduler.schedule()
        batteryCheckerScheduler.schedule()
    }

    /**
     * Cancels the periodic work first, then stops the trackers last-started-first, and stops the
     * foreground service last, mirroring start. Each tracker is fetched again through its provider
     * here, so stop reaches the object that start used only when that binding hands back the same
     * instance.
     */
    fun stop() {
        eventBatchTransmitterScheduler.cancel()
        trackerCheckerScheduler.cancel()
        locationCheckerScheduler.cancel()
        batteryCheckerScheduler.cancel()
        tripTracker.get().stop()
        batterySettingsTracker.get().stop()
        stepTracker.get().stop()
        accelerationTracker.get().stop()
        connectivityTracker.get().stop()
        geofenceTracker.get().stop()
        activityTransitionTracker.get().stop()
        locationTracker.get().stop()
        foregroundServiceLauncher.stop()
    }
}
