/*
 * Static helpers that set each injected field of a NetworkCallbackObserver through its property
 * setter.
 */
package connectivity;

import events.EventSink;
import manager.ConnectivityChecker;
import storage.TrackerStorage;

/**
 * Fills the network callback.
 */
public final class NetworkCallbackObserverInjector {
    /**
     * Private, so the class holds only its static helpers and cannot be instantiated.
     */
    private NetworkCallbackObserverInjector() {
    }

    /**
     * Each helper replaces whatever value the field held before.
     */
    public static void injectConnectivityChecker(NetworkCallbackObserver instance, ConnectivityChecker value) {
        instance.setConnectivityChecker(value);
    }

    public static void injectEventSink(NetworkCallbackObserver instance, EventSink value) {
        instance.setEventSink(value);
    }

    public static void injectTrackerStorage(NetworkCallbackObserver instance, TrackerStorage value) {
        instance.setTimeController(value);
    }
}
