/*
 * Declares the injection entry points for the tracker: each overload takes one object whose
 * @Inject fields the component supplies. Callers get the component and pass themselves, as
 * StateForegroundService does in onCreate through
 * AppComponentProvider.getTrackerComponent().inject(this). A caller must do this before it reads
 * any injected field. The overload is chosen at compile time from the argument's static type, so
 * each injectable class is listed here by its own type.
 */
package de.solvaren.tracker.internal.injections.components

import tracker.persistence.TrackerDatabaseProvider

import app.tracking.lifecycle.StateController

import app.location.LocationSettingsResolver
import app.location.PermissionChecker

import app.activity.ActivityTransitionTracker

import geofence.GeofenceTracker

import work.OnDemandServiceStartWorkManager
import work.TrackerChecker

import de.solvaren.tracker.internal.SolvaRenImpl
import de.solvaren.tracker.internal.receivers.BatteryOptimizationsReceiver
import de.solvaren.tracker.internal.receivers.BootAppUpdateReceiver
import de.solvaren.tracker.internal.receivers.LocationServiceReceiver
import de.solvaren.tracker.internal.receivers.PowerSaveModeReceiver
import de.solvaren.tracker.internal.services.state.StateForegroundService
import de.solvaren.tracker.internal.tracking.activity.ActivityTransitionReceiver
import de.solvaren.tracker.internal.tracking.geofence.GeofenceScannerReceiver
import de.solvaren.tracker.internal.work.BatteryCheckerWorker
import de.solvaren.tracker.internal.work.EventBatchTransmitterWorker
import de.solvaren.tracker.internal.work.LocationCheckerWorker
import de.solvaren.tracker.internal.work.OnDemandServiceStartWorker
import de.solvaren.tracker.internal.work.OnDemandTransmitterWorker
import de.solvaren.tracker.internal.work.TrackerCheckerWorker
import beacon.BeaconTracker
import connectivity.ConnectivityTracker
import connectivity.NetworkCallbackObserver
import positioning.LocationTracker
import motion.AccelerationTracker
import motion.StepTracker
import work.BatteryChecker
import work.EventBatchTransmitter
import time.TimeController
import api.TaskExecutor
import transmission.BatchTransmitter

/**
 * The overloads cover persistence, location and permission helpers, trackers, work schedulers,
 * broadcast receivers, the foreground service, workers, the clock and the batch transmitter. All
 * of them return Unit and differ only in their parameter type.
 */
interface TrackerComponent {
    fun inject(trackerDatabase: TrackerDatabaseProvider)
    fun inject(stateController: StateController)
    fun inject(locationServiceManager: LocationSettingsResolver)
    fun inject(permissionManager: PermissionChecker)
    fun inject(activityTransitionTracker: ActivityTransitionTracker)
    fun inject(beaconTracker: BeaconTracker)
    fun inject(connectivityTracker: ConnectivityTracker)
    fun inject(networkCallbackObserver: NetworkCallbackObserver)
    fun inject(geofenceTracker: GeofenceTracker)
    fun inject(locationTracker: LocationTracker)
    fun inject(accelerationTracker: AccelerationTracker)
    fun inject(stepTracker: StepTracker)
    fun inject(batteryCheckerWorkManager: BatteryChecker)
    fun inject(eventBatchTransmitterWorkManager: EventBatchTransmitter)
    fun inject(onDemandServiceStartWorkManager: OnDemandServiceStartWorkManager)
    fun inject(trackerCheckerWorkManager: TrackerChecker)
    /**
     * The parameter name does not match its type, TaskExecutor, and only the type decides which
     * calls bind to this overload.
     */
    fun inject(solvaRenProxy: TaskExecutor)
    fun inject(solvaRenImpl: SolvaRenImpl)
    fun inject(batteryOptimizationsReceiver: BatteryOptimizationsReceiver)
    fun inject(bootAppUpdateReceiver: BootAppUpdateReceiver)
    fun inject(locationServiceReceiver: LocationServiceReceiver)
    fun inject(powerSaveModeReceiver: PowerSaveModeReceiver)
    fun inject(stateForegroundService: StateForegroundService)
    /**
     * The parameter type here is ActivityTransitionReceiver, whatever the name says, and that type
     * is what the call site must pass.
     */
    fun inject(activityTransitionScannerService: ActivityTransitionReceiver)
    fun inject(geofenceScannerReceiver: GeofenceScannerReceiver)
    fun inject(batteryCheckerWorker: BatteryCheckerWorker)
    fun inject(eventBatchTransmitterWorker: EventBatchTransmitterWorker)
    fun inject(locationCheckerWorker: LocationCheckerWorker)
    fun inject(onDemandServiceStartWorker: OnDemandServiceStartWorker)
    fun inject(onDemandTransmitterWorker: OnDemandTransmitterWorker)
    fun inject(trackerCheckerWorker: TrackerCheckerWorker)
    fun inject(timeController: TimeController)
    /**
     * The parameter name refers to EventBatchTransmitter, but this overload takes a
     * BatchTransmitter, so the two entries do not clash.
     */
    fun inject(eventBatchTransmitter: BatchTransmitter)
}
