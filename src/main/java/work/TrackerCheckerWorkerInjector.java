/*
 * Static helpers that inject three dependencies into an existing TrackerCheckerWorker, one setter
 * call each. The calls can come in any order, and the class keeps no state.
 */
package work;

import app.dispatch.DispatcherProvider;
import app.location.StatusManager;
import de.solvaren.tracker.internal.work.TrackerCheckerWorker;
import messaging.Messenger;
import storage.TrackerStorage;

/**
 * Fills the tracker checker worker.
 */
public final class TrackerCheckerWorkerInjector {
    private TrackerCheckerWorkerInjector() {
    }

    public static void injectTrackerStorage(TrackerCheckerWorker instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectDispatcherProvider(TrackerCheckerWorker instance, DispatcherProvider value) {
        // The DispatcherProvider is cast to Messenger first, so any provider that is not a
        // Messenger throws ClassCastException.
        instance.setMessenger((Messenger) value);
    }

    public static void injectStatusManager(TrackerCheckerWorker instance, StatusManager value) {
        instance.setStatusManager(value);
    }
}
