/*
 * Members-injection interface for the tracker's Dagger component: each overload takes an object
 * that already exists and sets its injectable members. Java picks the overload by the argument's
 * static type, so a caller must pass one of the concrete classes listed here, and a class missing
 * from the list cannot be filled through this interface.
 */
package app.di;

import api.MotionTagController;
import app.activity.ActivityTransitionTracker;
import app.location.PermissionChecker;
import app.tracking.lifecycle.StateController;
import connectivity.ConnectivityTracker;
import connectivity.NetworkCallbackObserver;
import database.TrackerDatabase;
import de.solvaren.tracker.internal.SolvaRenImpl;
import de.solvaren.tracker.internal.receivers.BatteryOptimizationsReceiver;
import de.solvaren.tracker.internal.receivers.BootAppUpdateReceiver;
import de.solvaren.tracker.internal.receivers.LocationServiceReceiver;
import de.solvaren.tracker.internal.receivers.PowerSaveModeReceiver;
import de.solvaren.tracker.internal.services.state.StateForegroundService;
import de.solvaren.tracker.internal.tracking.activity.ActivityTransitionReceiver;
import de.solvaren.tracker.internal.tracking.geofence.GeofenceScannerReceiver;
import de.solvaren.tracker.internal.work.BatteryCheckerWorker;
import de.solvaren.tracker.internal.work.EventBatchTransmitterWorker;
import de.solvaren.tracker.internal.work.LocationCheckerWorker;
import de.solvaren.tracker.internal.work.OnDemandServiceStartWorker;
import de.solvaren.tracker.internal.work.OnDemandTransmitterWorker;
import de.solvaren.tracker.internal.work.TrackerCheckerWorker;
import di.AppComponentProvider;
import geofence.GeofenceTracker;
import location.LocationTracker;
import manager.LocationServiceChecker;
import motion.StepCounter;
import motion.StepTracker;
import storage.TrackerStorage;
import transmission.BatchTransmitter;
import trip.TripTracker;
import work.BatteryCheckerScheduler;
import work.EventBatchTransmitterScheduler;
import work.OnDemandServiceStartScheduler;
import work.TrackerCheckerScheduler;

/**
 * The tracker's component as its classes see it: each inject fills the given instance's fields from
 * the component's bindings. The Kotlin files know it as AppComponentProvider's component.
 */
public interface TrackerInjector extends AppComponentProvider.Injector {
    /**
     * The instance has a setter for the controller, the one MotionTagInjector calls.
     */
    void inject(SolvaRenImpl solvaRenImpl);

    /**
     * Broadcast receivers are created by Android through their no-argument constructor, so their
     * members are filled afterwards by a call like this one.
     */
    void inject(LocationServiceReceiver locationServiceReceiver);

    void inject(GeofenceScannerReceiver geofenceScannerReceiver);

    void inject(TrackerCheckerWorker trackerCheckerWorker);

    void inject(EventBatchTransmitterWorker eventBatchTransmitterWorker);

    void inject(BatteryCheckerWorker batteryCheckerWorker);

    void inject(NetworkCallbackObserver networkCallbackObserver);

    /**
     * The receiver's setters take an ActivityTransitionExtractor and an EventSink, as
     * ActivityTransitionReceiverInjector shows.
     */
    void inject(ActivityTransitionReceiver activityTransitionReceiver);

    void inject(BootAppUpdateReceiver bootAppUpdateReceiver);

    void inject(OnDemandTransmitterWorker onDemandTransmitterWorker);

    void inject(OnDemandServiceStartWorker onDemandServiceStartWorker);

    void inject(LocationCheckerWorker locationCheckerWorker);

    /**
     * Android creates services itself, so the foreground service is filled here after creation
     * rather than built by a factory.
     */
    void inject(StateForegroundService stateForegroundService);

    void inject(PowerSaveModeReceiver powerSaveModeReceiver);

    void inject(BatteryOptimizationsReceiver batteryOptimizationsReceiver);

    void inject(TrackerDatabase trackerDatabase);

    void inject(StateController stateController);

    void inject(LocationServiceChecker locationServiceChecker);

    void inject(PermissionChecker permissionChecker);

    /**
     * ActivityTransitionTracker also has a factory taking eleven providers; this call only sets
     * members on an instance already built.
     */
    void inject(ActivityTransitionTracker activityTransitionTracker);

    void inject(TripTracker tripTracker);

    void inject(ConnectivityTracker connectivityTracker);

    void inject(GeofenceTracker geofenceTracker);

    void inject(LocationTracker locationTracker);

    void inject(StepCounter stepCounter);

    void inject(StepTracker stepTracker);

    void inject(BatteryCheckerScheduler batteryCheckerScheduler);

    void inject(EventBatchTransmitterScheduler eventBatchTransmitterScheduler);

    void inject(OnDemandServiceStartScheduler onDemandServiceStartScheduler);

    void inject(TrackerCheckerScheduler trackerCheckerScheduler);

    /**
     * MotionTagController is likewise built by MotionTagControllerFactory; inject only sets
     * members on an existing controller.
     */
    void inject(MotionTagController motionTagController);

    void inject(TrackerStorage trackerStorage);

    void inject(BatchTransmitter batchTransmitter);
}
