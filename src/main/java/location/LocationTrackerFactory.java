/*
 * Dagger factory that builds a new LocationTracker on every get. Most providers are asked for
 * their value at that call, but the StateController provider is passed on as it is. The
 * EventRepository is cast to EventProcessor, so the repository binding has to be one at run time.
 */
package location;

import app.timer.AsyncTimer;
import app.tracking.lifecycle.StateController;
import com.google.android.gms.location.FusedLocationProviderClient;
import dagger.internal.Factory;
import debug.Debugger;
import events.EventSink;
import javax.inject.Provider;
import processing.EventProcessor;
import repository.EventRepository;
import session.Session;
import settings.LocationSettings;
import storage.TrackerStorage;

/**
 * Tracks the location.
 */
public final class LocationTrackerFactory implements Factory<LocationTracker> {
    private final Provider<EventRepository> eventRepository;
    private final Provider<FusedLocationProviderClient> fusedLocationClient;
    private final Provider<StateController> stateController;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<LocationSettings> locationSettings;
    private final Provider<Session> config;
    private final Provider<EventSink> eventSink;
    private final Provider<Debugger> debugger;
    private final Provider<AsyncTimer> timer;

    /**
     * The constructor only stores the providers, and none is asked for a value until get.
     */
    public LocationTrackerFactory(Provider<EventRepository> eventRepository, Provider<FusedLocationProviderClient> fusedLocationClient, Provider<StateController> stateController, Provider<TrackerStorage> trackerStorage, Provider<LocationSettings> locationSettings, Provider<Session> config, Provider<EventSink> eventSink, Provider<Debugger> debugger, Provider<AsyncTimer> timer) {
        this.eventRepository = eventRepository;
        this.fusedLocationClient = fusedLocationClient;
        this.stateController = stateController;
        this.trackerStorage = trackerStorage;
        this.locationSettings = locationSettings;
        this.config = config;
        this.eventSink = eventSink;
        this.debugger = debugger;
        this.timer = timer;
    }

    @Override
    public LocationTracker get() {
        // TrackerStorage is passed as the TimeController the tracker uses when it creates
        // waypoints, and the Debugger as its EventLogger.
        return new LocationTracker((EventProcessor) eventRepository.get(), fusedLocationClient.get(), stateController, trackerStorage.get(),
                locationSettings.get(), eventSink.get(), debugger.get());
    }

    /**
     * create takes the same nine providers in the same order as the constructor.
     */
    public static LocationTrackerFactory create(Provider<EventRepository> eventRepository, Provider<FusedLocationProviderClient> fusedLocationClient, Provider<StateController> stateController, Provider<TrackerStorage> trackerStorage, Provider<LocationSettings> locationSettings, Provider<Session> config, Provider<EventSink> eventSink, Provider<Debugger> debugger, Provider<AsyncTimer> timer) {
        return new LocationTrackerFactory(eventRepository, fusedLocationClient, stateController, trackerStorage, locationSettings, config, eventSink, debugger, timer);
    }
}
