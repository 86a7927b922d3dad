/*
 * Static member-injection helpers for the GeofenceScannerReceiver, each handing one dependency to
 * one setter. The extractor goes to setEventExtractor, the EventSink to setEventBus,
 * TrackerStorage to setTimeController and the Debugger to setDebugger. The private constructor
 * keeps the class from being instantiated.
 */
package geofence;

import de.solvaren.tracker.internal.tracking.geofence.GeofenceScannerReceiver;
import debug.Debugger;
import events.EventSink;
import storage.TrackerStorage;

/**
 * Fills the geofence receiver.
 */
public final class GeofenceScannerReceiverInjector {
    private GeofenceScannerReceiverInjector() {
    }

    public static void injectGeofenceEventExtractor(GeofenceScannerReceiver instance, GeofenceEventExtractor value) {
        instance.setEventExtractor(value);
    }

    public static void injectEventSink(GeofenceScannerReceiver instance, EventSink value) {
        instance.setEventBus(value);
    }

    public static void injectTrackerStorage(GeofenceScannerReceiver instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectDebugger(GeofenceScannerReceiver instance, Debugger value) {
        instance.setDebugger(value);
    }
}
