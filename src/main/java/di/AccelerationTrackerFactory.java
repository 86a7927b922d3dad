/*
 * Dagger factory for the AccelerationTracker: each get() takes a sensor manager, a downsampler, an
 * event repository and the tracker storage from their providers and lets TrackingModule build the
 * tracker.
 */
package di;

import android.hardware.SensorManager;
import dagger.internal.Factory;
import downsampling.EventDownsampling;
import javax.inject.Provider;
import motion.AccelerationTracker;
import processing.EventProcessor;
import repository.EventRepository;
import storage.TrackerStorage;

/**
 * Tracks acceleration.
 */
public final class AccelerationTrackerFactory implements Factory<AccelerationTracker> {
    private final TrackingModule module;
    private final Provider<SensorManager> sensorManager;
    private final Provider<EventDownsampling> sampler;
    private final Provider<EventRepository> eventRepository;
    private final Provider<TrackerStorage> trackerStorage;

    public AccelerationTrackerFactory(TrackingModule module, Provider<SensorManager> sensorManager, Provider<EventDownsampling> sampler, Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage) {
        this.module = module;
        this.sensorManager = sensorManager;
        this.sampler = sampler;
        this.eventRepository = eventRepository;
        this.trackerStorage = trackerStorage;
    }

    @Override
    public AccelerationTracker get() {
        // The cast needs the object from the EventRepository provider to also be an
        // EventProcessor; otherwise get() throws ClassCastException. All four providers are read
        // again on every call, and nothing is cached in this factory, so whether one tracker is
        // shared is up to the module.
        return module.provideAccelerationTracker(sensorManager.get(), sampler.get(), (EventProcessor) eventRepository.get(), trackerStorage.get());
    }

    public static AccelerationTrackerFactory create(TrackingModule module, Provider<SensorManager> sensorManager, Provider<EventDownsampling> sampler, Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage) {
        return new AccelerationTrackerFactory(module, sensorManager, sampler, eventRepository, trackerStorage);
    }
}
