/*
 * Static members-injection helpers for EventBatchTransmitterWorker. Each method passes one
 * dependency to an already constructed worker through one of its setters. The methods keep no
 * state and need no particular call order, and the private constructor blocks instances.
 */
package work;

import android.app.Application;
import app.dispatch.DispatcherProvider;
import database.TrackerDatabase;
import de.solvaren.tracker.internal.work.EventBatchTransmitterWorker;
import messaging.Messenger;
import storage.TrackerStorage;
import transmission.BatchTransmitter;
import upload.UploadConditions;

/**
 * Fills the periodic upload worker.
 */
public final class EventBatchTransmitterWorkerInjector {
    private EventBatchTransmitterWorkerInjector() {
    }

    public static void injectApplication(EventBatchTransmitterWorker instance, Application value) {
        instance.setApplication(value);
    }

    public static void injectTrackerStorage(EventBatchTransmitterWorker instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectBatchTransmitter(EventBatchTransmitterWorker instance, BatchTransmitter value) {
        instance.setTransmitter(value);
    }

    public static void injectDatabase(EventBatchTransmitterWorker instance, TrackerDatabase value) {
        instance.setTrackerDatabase(value);
    }

    /**
     * The value is cast to Messenger before it is set, so a DispatcherProvider that is not also a
     * Messenger throws ClassCastException here.
     */
    public static void injectDispatcherProvider(EventBatchTransmitterWorker instance, DispatcherProvider value) {
        instance.setMessenger((Messenger) value);
    }

    public static void injectUploadConditions(EventBatchTransmitterWorker instance, UploadConditions value) {
        instance.setSettingsManager(value);
    }
}
