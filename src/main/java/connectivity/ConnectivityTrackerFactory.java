/*
 * A Dagger factory that builds a new ConnectivityTracker on each get call. It asks each of its
 * providers for the current value at that moment. The tracker receives the event repository as its
 * processor, along with the connectivity manager and the event sink.
 */
package connectivity;

import android.net.ConnectivityManager;
import dagger.internal.Factory;
import events.EventSink;
import javax.inject.Provider;
import processing.EventProcessor;
import repository.EventRepository;
import session.Session;

/**
 * Tracks the device's connection.
 */
public final class ConnectivityTrackerFactory implements Factory<ConnectivityTracker> {
    /**
     * Its value must also implement EventProcessor, since get casts it to that type.
     */
    private final Provider<EventRepository> eventRepository;
    private final Provider<ConnectivityManager> connectivityManager;
    private final Provider<EventSink> eventSink;
    private final Provider<Session> config;

    public ConnectivityTrackerFactory(Provider<EventRepository> eventRepository, Provider<ConnectivityManager> connectivityManager, Provider<EventSink> eventSink, Provider<Session> config) {
        this.eventRepository = eventRepository;
        this.connectivityManager = connectivityManager;
        this.eventSink = eventSink;
        this.config = config;
    }

    @Override
    public ConnectivityTracker get() {
        // The cast throws ClassCastException if the bound repository is not an EventProcessor, so
        // a wrong binding fails here rather than at graph build time.
        return new ConnectivityTracker((EventProcessor) eventRepository.get(), connectivityManager.get(), eventSink.get());
    }

    /**
     * Static form of the constructor; each call returns a new factory around the same providers.
     */
    public static ConnectivityTrackerFactory create(Provider<EventRepository> eventRepository, Provider<ConnectivityManager> connectivityManager, Provider<EventSink> eventSink, Provider<Session> config) {
        return new ConnectivityTrackerFactory(eventRepository, connectivityManager, eventSink, config);
    }
}
