/*
 * Builds TripTracker objects for dependency injection. The providers are resolved only inside
 * get(), so creating the factory builds nothing.
 */
package trip;

import android.app.Application;
import android.content.SharedPreferences;
import app.location.PermissionChecker;
import app.timer.AsyncTimer;
import dagger.internal.Factory;
import debug.Debugger;
import javax.inject.Provider;
import power.WakeUpModule;
import repository.EventRepository;
import settings.LocationSettings;

/**
 * The beacon tracker.
 */
public final class TripTrackerFactory implements Factory<TripTracker> {
    private final Provider<Application> application;
    private final Provider<EventRepository> eventRepository;
    private final Provider<Debugger> debugger;
    private final Provider<AsyncTimer> timer;
    private final Provider<PermissionChecker> permissionChecker;
    private final Provider<SharedPreferences> tripStateStore;
    private final Provider<WakeUpModule> trackingPolicy;
    private final Provider<LocationSettings> locationSettings;

    public TripTrackerFactory(Provider<Application> application, Provider<EventRepository> eventRepository, Provider<Debugger> debugger, Provider<AsyncTimer> timer, Provider<PermissionChecker> permissionChecker, Provider<SharedPreferences> tripStateStore, Provider<WakeUpModule> trackingPolicy, Provider<LocationSettings> locationSettings) {
        this.application = application;
        this.eventRepository = eventRepository;
        this.debugger = debugger;
        this.timer = timer;
        this.permissionChecker = permissionChecker;
        this.tripStateStore = tripStateStore;
        this.trackingPolicy = trackingPolicy;
        this.locationSettings = locationSettings;
    }

    /**
     * Each call builds a new TripTracker from the permission checker, the trip state store and the
     * debugger, in that constructor order. The debugger object is passed where TripTracker expects
     * an EventLogger, so the Java compiler accepts this only if Debugger is an EventLogger.
     */
    @Override
    public TripTracker get() {
        // In the store passed here, start writes the scanning flag only when Bluetooth permissions
        // are granted, while stop always clears it.
        return new TripTracker(permissionChecker.get(), tripStateStore.get(), debugger.get());
    }

    /**
     * Static counterpart of the constructor, taking the same eight providers in the same order.
     */
    public static TripTrackerFactory create(Provider<Application> application, Provider<EventRepository> eventRepository, Provider<Debugger> debugger, Provider<AsyncTimer> timer, Provider<PermissionChecker> permissionChecker, Provider<SharedPreferences> tripStateStore, Provider<WakeUpModule> trackingPolicy, Provider<LocationSettings> locationSettings) {
        return new TripTrackerFactory(application, eventRepository, debugger, timer, permissionChecker, tripStateStore, trackingPolicy, locationSettings);
    }
}
