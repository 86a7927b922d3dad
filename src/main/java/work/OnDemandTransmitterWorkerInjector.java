/*
 * Static helpers that fill an existing OnDemandTransmitterWorker. Three of the methods pass their
 * value to a setter, while the dispatcher method accepts its argument and leaves the worker
 * unchanged. No order between calls is needed, and the class holds no state.
 */
package work;

import app.dispatch.DispatcherProvider;
import de.solvaren.tracker.internal.work.OnDemandTransmitterWorker;
import storage.TrackerStorage;
import transmission.BatchTransmitter;
import upload.UploadConditions;

/**
 * Fills the on-demand upload worker.
 */
public final class OnDemandTransmitterWorkerInjector {
    private OnDemandTransmitterWorkerInjector() {
    }

    public static void injectTrackerStorage(OnDemandTransmitterWorker instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectBatchTransmitter(OnDemandTransmitterWorker instance, BatchTransmitter value) {
        instance.setTransmitter(value);
    }

    public static void injectUploadConditions(OnDemandTransmitterWorker instance, UploadConditions value) {
        instance.setSettingsManager(value);
    }

    public static void injectDispatcherProvider(OnDemandTransmitterWorker instance, DispatcherProvider value) {
        // The worker runs in its own coroutine context and sends no messages.
    }
}
