/*
 * Assembles TrackerManager for dependency injection. The factory holds a Provider for every
 * dependency and resolves nothing until get() runs. In get() the foreground service launcher and
 * the four schedulers are resolved to objects straight away. The eight tracker providers are
 * passed on unresolved, so TrackerManager fetches each tracker only when start or stop calls for
 * it. create() builds the same factory as the constructor.
 */
package state;

import api.MotionTagController;
import app.activity.ActivityTransitionTracker;
import battery.BatterySettingsTracker;
import connectivity.ConnectivityTracker;
import dagger.internal.Factory;
import foreground.ForegroundServiceLauncher;
import geofence.GeofenceTracker;
import javax.inject.Provider;
import location.LocationTracker;
import motion.AccelerationTracker;
import motion.StepTracker;
import power.WakeUpModule;
import repository.EventRepository;
import settings.LocationSettings;
import storage.TrackerStorage;
import trip.TripTracker;
import work.BatteryCheckerScheduler;
import work.EventBatchTransmitterScheduler;
import work.LocationCheckerScheduler;
import work.TrackerCheckerScheduler;

/**
 * Starts and stops the trackers together.
 */
public final class TrackerManagerFactory implements Factory<TrackerManager> {
    private final Provider<ForegroundServiceLauncher> foregroundServiceLauncher;
    /**
     * The tracker providers, from here through batterySettingsTracker, go to TrackerManager as
     * providers, not objects. Their trackers are therefore built lazily, at start or stop.
     */
    private final Provider<ActivityTransitionTracker> activityTransitionTracker;
    private final Provider<ConnectivityTracker> connectivityTracker;
    private final Provider<AccelerationTracker> accelerationTracker;
    private final Provider<LocationTracker> locationTracker;
    private final Provider<TripTracker> tripTracker;
    private final Provider<GeofenceTracker> geofenceTracker;
    private final Provider<StepTracker> stepTracker;
    private final Provider<BatterySettingsTracker> batterySettingsTracker;
    /**
     * The four scheduler providers are resolved inside get(), so each TrackerManager receives its
     * scheduler objects at the moment it is built.
     */
    private final Provider<EventBatchTransmitterScheduler> eventBatchTransmitterScheduler;
    private final Provider<TrackerCheckerScheduler> trackerCheckerScheduler;
    private final Provider<LocationCheckerScheduler> locationCheckerScheduler;
    private final Provider<BatteryCheckerScheduler> batteryCheckerScheduler;
    private final Provider<WakeUpModule> trackingPolicy;
    private final Provider<LocationSettings> locationSettings;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<EventRepository> eventRepository;
    private final Provider<MotionTagController> solvaRenController;

    /**
     * Only stores the eighteen providers. Calling get() on any of them here would create
     * dependencies before any TrackerManager is requested.
     */
    public TrackerManagerFactory(Provider<ForegroundServiceLauncher> foregroundServiceLauncher, Provider<ActivityTransitionTracker> activityTransitionTracker, Provider<ConnectivityTracker> connectivityTracker, Provider<AccelerationTracker> accelerationTracker, Provider<LocationTracker> locationTracker, Provider<TripTracker> tripTracker, Provider<GeofenceTracker> geofenceTracker, Provider<StepTracker> stepTracker, Provider<BatterySettingsTracker> batterySettingsTracker, Provider<EventBatchTransmitterScheduler> eventBatchTransmitterScheduler, Provider<TrackerCheckerScheduler> trackerCheckerScheduler, Provider<LocationCheckerScheduler> locationCheckerScheduler, Provider<BatteryCheckerScheduler> batteryCheckerScheduler, Provider<WakeUpModule> trackingPolicy, Provider<LocationSettings> locationSettings, Provider<TrackerStorage> trackerStorage, Provider<EventRepository> eventRepository, Provider<MotionTagController> solvaRenController) {
        this.foregroundServiceLauncher = foregroundServiceLauncher;
        this.activityTransitionTracker = activityTransitionTracker;
        this.connectivityTracker = connectivityTracker;
        this.accelerationTracker = accelerationTracker;
        this.locationTracker = locationTracker;
        this.tripTracker = tripTracker;
        this.geofenceTracker = geofenceTracker;
        this.stepTracker = stepTracker;
        this.batterySettingsTracker = batterySettingsTracker;
        this.eventBatchTransmitterScheduler = eventBatchTransmitterScheduler;
        this.trackerCheckerScheduler = trackerCheckerScheduler;
        this.locationCheckerScheduler = locationCheckerScheduler;
        this.batteryCheckerScheduler = batteryCheckerScheduler;
        this.trackingPolicy = trackingPolicy;
        this.locationSettings = locationSettings;
        this.trackerStorage = trackerStorage;
        this.eventRepository = eventRepository;
        this.solvaRenController = solvaRenController;
    }

    /**
     * Each call builds a new TrackerManager. The arguments are positional, so their order must
     * match TrackerManager's constructor exactly: the launcher, then the tracker providers for
     * activity transition, connectivity, acceleration, location, trip, geofence, step and battery
     * settings, then the event batch, tracker checker, location checker and battery checker
     * schedulers.
     */
    @Override
    public TrackerManager get() {
        // Because trackers are passed as providers, a tracker whose construction fails surfaces
        // that failure inside TrackerManager.start or stop, not during this call.
        return new TrackerManager(foregroundServiceLauncher.get(), activityTransitionTracker, connectivityTracker,
                accelerationTracker, locationTracker, tripTracker, geofenceTracker, stepTracker, batterySettingsTracker,
                eventBatchTransmitterScheduler.get(), trackerCheckerScheduler.get(), locationCheckerScheduler.get(),
                batteryCheckerScheduler.get());
    }

    /**
     * Static counterpart of the constructor, taking the same eighteen providers in the same order.
     */
    public static TrackerManagerFactory create(Provider<ForegroundServiceLauncher> foregroundServiceLauncher, Provider<ActivityTransitionTracker> activityTransitionTracker, Provider<ConnectivityTracker> connectivityTracker, Provider<AccelerationTracker> accelerationTracker, Provider<LocationTracker> locationTracker, Provider<TripTracker> tripTracker, Provider<GeofenceTracker> geofenceTracker, Provider<StepTracker> stepTracker, Provider<BatterySettingsTracker> batterySettingsTracker, Provider<EventBatchTransmitterScheduler> eventBatchTransmitterScheduler, Provider<TrackerCheckerScheduler> trackerCheckerScheduler, Provider<LocationCheckerScheduler> locationCheckerScheduler, Provider<BatteryCheckerScheduler> batteryCheckerScheduler, Provider<WakeUpModule> trackingPolicy, Provider<LocationSettings> locationSettings, Provider<TrackerStorage> trackerStorage, Provider<EventRepository> eventRepository, Provider<MotionTagController> solvaRenController) {
        return new TrackerManagerFactory(foregroundServiceLauncher, activityTransitionTracker, connectivityTracker, accelerationTracker, locationTracker, tripTracker, geofenceTracker, stepTracker, batterySettingsTracker, eventBatchTransmitterScheduler, trackerCheckerScheduler, locationCheckerScheduler, batteryCheckerScheduler, trackingPolicy, locationSettings, trackerStorage, eventRepository, solvaRenController);
    }
}
