/*
 * Builds UploadConditions from the tracker storage; each get() returns a new object.
 */
package upload;

import dagger.internal.Factory;
import javax.inject.Provider;
import repository.EventRepository;
import session.Session;
import storage.TrackerStorage;

/**
 * When uploads may run.
 */
public final class UploadConditionsFactory implements Factory<UploadConditions> {
    private final Provider<EventRepository> eventRepository;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<Session> config;

    public UploadConditionsFactory(Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage, Provider<Session> config) {
        this.eventRepository = eventRepository;
        this.trackerStorage = trackerStorage;
        this.config = config;
    }

    /**
     * The wifi-only flag lives in a named SharedPreferences file, so every instance sees the same
     * value. The notification field, by contrast, belongs to each instance. For example,
     * setWifiOnlyDataTransfer(true) on one instance makes isWifiOnlyDataTransfer() true on a later
     * one, while a notification set on the first stays null on the second.
     */
    @Override
    public UploadConditions get() {
        return new UploadConditions(trackerStorage.get());
    }

    public static UploadConditionsFactory create(Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage, Provider<Session> config) {
        return new UploadConditionsFactory(eventRepository, trackerStorage, config);
    }
}
