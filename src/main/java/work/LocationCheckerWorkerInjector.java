/*
 * Static members-injection helpers for LocationCheckerWorker. Each of the seven methods hands one
 * dependency to a setter on an existing worker, and they run in no required order. The class keeps
 * no state. Two of the methods cast their argument to another type before passing it on.
 */
package work;

import app.dispatch.DispatcherProvider;
import app.location.StatusManager;
import app.tracking.lifecycle.StateController;
import com.google.android.gms.location.FusedLocationProviderClient;
import de.solvaren.tracker.internal.work.LocationCheckerWorker;
import messaging.Messenger;
import processing.EventProcessor;
import repository.EventRepository;
import settings.LocationSettings;
import storage.TrackerStorage;

/**
 * Fills the location checker worker.
 */
public final class LocationCheckerWorkerInjector {
    private LocationCheckerWorkerInjector() {
    }

    public static void injectEventRepository(LocationCheckerWorker instance, EventRepository value) {
        // The EventRepository is cast to EventProcessor before it is set, so a repository that is
        // not also an EventProcessor throws ClassCastException here.
        instance.setEventProcessor((EventProcessor) value);
    }

    public static void injectFusedLocationClient(LocationCheckerWorker instance, FusedLocationProviderClient value) {
        instance.setClient(value);
    }

    public static void injectStateController(LocationCheckerWorker instance, StateController value) {
        instance.setStateController(value);
    }

    public static void injectStatusManager(LocationCheckerWorker instance, StatusManager value) {
        instance.setStatusManager(value);
    }

    public static void injectTrackerStorage(LocationCheckerWorker instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectDispatcherProvider(LocationCheckerWorker instance, DispatcherProvider value) {
        // The same cast rule applies here: the DispatcherProvider must also be a Messenger, or the
        // cast throws ClassCastException.
        instance.setMessenger((Messenger) value);
    }

    public static void injectLocationSettings(LocationCheckerWorker instance, LocationSettings value) {
        instance.setSleepModule(value);
    }
}
