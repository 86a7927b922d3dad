/*
 * Dagger factory that builds a new Debugger on every get() from the current values of its two
 * providers; create only wraps the constructor.
 */
package debug;

import dagger.internal.Factory;
import javax.inject.Provider;
import processing.EventProcessor;
import storage.TrackerStorage;

/**
 * The tracker's debug log.
 */
public final class DebuggerFactory implements Factory<Debugger> {
    private final Provider<EventProcessor> eventRepository;
    private final Provider<TrackerStorage> trackerStorage;

    public DebuggerFactory(Provider<EventProcessor> eventRepository, Provider<TrackerStorage> trackerStorage) {
        this.eventRepository = eventRepository;
        this.trackerStorage = trackerStorage;
    }

    @Override
    public Debugger get() {
        // The value of the trackerStorage provider is passed in as the Debugger's TimeController.
        return new Debugger(eventRepository.get(), trackerStorage.get());
    }

    public static DebuggerFactory create(Provider<EventProcessor> eventRepository, Provider<TrackerStorage> trackerStorage) {
        return new DebuggerFactory(eventRepository, trackerStorage);
    }
}
