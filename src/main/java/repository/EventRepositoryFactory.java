/*
 * Supplies Dagger with an EventProcessor. That processor records tracker events, and it also
 * serves as an EventRepository by delegating to the repository it wraps. Each get call builds a
 * new processor from the repository, the JSON converter and the dispatcher that the providers
 * return.
 */
package repository;

import app.dispatch.DispatcherProvider;
import dagger.internal.Factory;
import javax.inject.Provider;
import json.JsonConverter;
import messaging.Messenger;
import processing.EventProcessor;
import time.TimeProvider;

/**
 * Records the trackers' events into the stored events.
 */
public final class EventRepositoryFactory implements Factory<EventProcessor> {
    private final Provider<EventRepository> eventDao;
    private final Provider<JsonConverter> serializer;
    private final Provider<DispatcherProvider> dispatcherProvider;
    private final Provider<TimeProvider> timeProvider;

    public EventRepositoryFactory(Provider<EventRepository> eventDao, Provider<JsonConverter> serializer, Provider<DispatcherProvider> dispatcherProvider, Provider<TimeProvider> timeProvider) {
        this.eventDao = eventDao;
        this.serializer = serializer;
        this.dispatcherProvider = dispatcherProvider;
        this.timeProvider = timeProvider;
    }

    @Override
    public EventProcessor get() {
        // dispatcherProvider.get() is called twice. The first result must be a Messenger, or the
        // cast throws ClassCastException. The second result becomes the context provider. Whether
        // both calls return the same object depends on how that provider is scoped.
        return new EventProcessor(eventDao.get(), serializer.get(), (Messenger) dispatcherProvider.get(), dispatcherProvider.get());
    }

    public static EventRepositoryFactory create(Provider<EventRepository> eventDao, Provider<JsonConverter> serializer, Provider<DispatcherProvider> dispatcherProvider, Provider<TimeProvider> timeProvider) {
        return new EventRepositoryFactory(eventDao, serializer, dispatcherProvider, timeProvider);
    }
}
