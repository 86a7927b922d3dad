/*
 * Dagger factory for the WakeUpModule binding: get first takes a TrackerStorage from its provider
 * and then passes it to the TrackingModule's provideWakeUpModule.
 */
package di;

import dagger.internal.Factory;
import javax.inject.Provider;
import power.WakeUpModule;
import storage.TrackerStorage;

/**
 * The activity side of the tracking policy.
 */
public final class TrackingPolicyFactory implements Factory<WakeUpModule> {
    private final TrackingModule module;
    private final Provider<TrackerStorage> trackerStorage;

    public TrackingPolicyFactory(TrackingModule module, Provider<TrackerStorage> trackerStorage) {
        this.module = module;
        this.trackerStorage = trackerStorage;
    }

    @Override
    public WakeUpModule get() {
        // The storage provider is asked again on every get, and its value is never held in a
        // field.
        return module.provideWakeUpModule(trackerStorage.get());
    }

    public static TrackingPolicyFactory create(TrackingModule module, Provider<TrackerStorage> trackerStorage) {
        return new TrackingPolicyFactory(module, trackerStorage);
    }
}
