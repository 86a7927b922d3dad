/*
 * Static helpers that inject four dependencies into an existing OnDemandServiceStartWorker, one
 * setter call per method. The calls need no order between them, and the class holds no state of
 * its own.
 */
package work;

import app.dispatch.DispatcherProvider;
import de.solvaren.tracker.internal.work.OnDemandServiceStartWorker;
import foreground.ForegroundServiceLauncher;
import messaging.Messenger;
import storage.TrackerStorage;
import upload.UploadConditions;

/**
 * Fills the service start worker.
 */
public final class OnDemandServiceStartWorkerInjector {
    private OnDemandServiceStartWorkerInjector() {
    }

    public static void injectTrackerStorage(OnDemandServiceStartWorker instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectDispatcherProvider(OnDemandServiceStartWorker instance, DispatcherProvider value) {
        // The DispatcherProvider is cast to Messenger before it is set, so a provider that is not
        // a Messenger fails here with ClassCastException.
        instance.setMessenger((Messenger) value);
    }

    public static void injectUploadConditions(OnDemandServiceStartWorker instance, UploadConditions value) {
        instance.setSettingsManager(value);
    }

    public static void injectForegroundServiceLauncher(OnDemandServiceStartWorker instance, ForegroundServiceLauncher value) {
        instance.setStateForegroundServiceLauncher(value);
    }
}
