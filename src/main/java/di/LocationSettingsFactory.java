/*
 * Dagger factory for LocationSettings: get() takes the tracker storage and the Session from their
 * providers and has TrackingModule.provideSleepModule combine them.
 */
package di;

import dagger.internal.Factory;
import javax.inject.Provider;
import session.Session;
import settings.LocationSettings;
import storage.TrackerStorage;

/**
 * The sleep rule of location tracking.
 */
public final class LocationSettingsFactory implements Factory<LocationSettings> {
    private final TrackingModule module;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<Session> config;

    public LocationSettingsFactory(TrackingModule module, Provider<TrackerStorage> trackerStorage, Provider<Session> config) {
        this.module = module;
        this.trackerStorage = trackerStorage;
        this.config = config;
    }

    @Override
    public LocationSettings get() {
        // Both providers are read on every call; the module, not this class, decides whether the
        // result is shared.
        return module.provideSleepModule(trackerStorage.get(), config.get());
    }

    public static LocationSettingsFactory create(TrackingModule module, Provider<TrackerStorage> trackerStorage, Provider<Session> config) {
        return new LocationSettingsFactory(module, trackerStorage, config);
    }
}
