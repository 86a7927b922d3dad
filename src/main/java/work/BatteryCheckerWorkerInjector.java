/*
 * Static setters that give a BatteryCheckerWorker its dependencies one by one after the worker
 * exists. Each method forwards its value to one setter on the worker. Two values are cast on the
 * way: the dispatcher provider to Messenger and the event repository to EventProcessor. Either
 * cast throws ClassCastException at run time if the object is not of that type.
 */
package work;

import android.app.Application;
import android.content.IntentFilter;
import app.dispatch.DispatcherProvider;
import battery.BatteryChecker;
import de.solvaren.tracker.internal.work.BatteryCheckerWorker;
import messaging.Messenger;
import processing.EventProcessor;
import repository.EventRepository;
import storage.TrackerStorage;
import time.TimeProvider;

/**
 * Fills the battery checker worker.
 */
public final class BatteryCheckerWorkerInjector {
    /**
     * Private, so the class is used only through its static methods.
     */
    private BatteryCheckerWorkerInjector() {
    }

    public static void injectApplication(BatteryCheckerWorker instance, Application value) {
        instance.setApplication(value);
    }

    public static void injectTrackerStorage(BatteryCheckerWorker instance, TrackerStorage value) {
        instance.setDeviceSettingsRepository(value);
    }

    public static void injectDispatcherProvider(BatteryCheckerWorker instance, DispatcherProvider value) {
        instance.setMessenger((Messenger) value);
    }

    public static void injectBatteryChecker(BatteryCheckerWorker instance, BatteryChecker value) {
        instance.setBatteryChecker(value);
    }

    public static void injectEventRepository(BatteryCheckerWorker instance, EventRepository value) {
        instance.setEventProcessor((EventProcessor) value);
    }

    public static void injectTimeProvider(BatteryCheckerWorker instance, TimeProvider value) {
        instance.setTimeController(value);
    }

    public static void injectBatteryIntentFilter(BatteryCheckerWorker instance, IntentFilter value) {
        instance.setBatteryIntentFilter(value);
    }
}
