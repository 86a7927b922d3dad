/*
 * Builds and holds the tracker's dependency graph. A Builder collects five modules, and build()
 * passes them to TrackerComponentImpl, whose initialize method wires one Provider per dependency
 * in a fixed order. Most providers are wrapped in DoubleCheck, so the first get() creates the
 * object and later calls return that same instance for the life of the component. The state
 * controller and the controller placeholder are DelegateFactory objects bound near the end of
 * initialize, which breaks the dependency cycles between trackers, the state machine and the
 * controllers. After construction, each inject overload fills a receiver, worker, service or impl
 * by calling get() on these shared providers and passing the results to per-type injector helpers.
 */
package app.di;

import activity.ActivityTransitionExtractor;
import activity.ActivityTransitionExtractorFactory;
import activity.ActivityTransitionReceiverInjector;
import app.activity.ActivityTransitionTracker;
import activity.ActivityTransitionTrackerFactory;

import android.app.Application;
import android.content.IntentFilter;

import api.MotionTagController;
import api.MotionTagControllerFactory;
import api.MotionTagInjector;

import battery.BatteryChecker;
import battery.BatteryCheckerFactory;
import battery.BatterySettingsTracker;
import battery.BatterySettingsTrackerFactory;

import com.google.android.gms.location.FusedLocationProviderClient;

import connectivity.ConnectivityTracker;
import connectivity.ConnectivityTrackerFactory;
import connectivity.NetworkCallbackObserver;
import connectivity.NetworkCallbackObserverInjector;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import database.TrackerDatabase;

import de.solvaren.tracker.internal.SolvaRenImpl;
import de.solvaren.tracker.internal.receivers.BatteryOptimizationsReceiver;
import de.solvaren.tracker.internal.receivers.BatteryOptimizationsReceiver_MembersInjector;
import de.solvaren.tracker.internal.receivers.BootAppUpdateReceiver;
import de.solvaren.tracker.internal.receivers.BootAppUpdateReceiver_MembersInjector;
import de.solvaren.tracker.internal.receivers.LocationServiceReceiver;
import de.solvaren.tracker.internal.receivers.LocationServiceReceiver_MembersInjector;
import de.solvaren.tracker.internal.receivers.PowerSaveModeReceiver;
import de.solvaren.tracker.internal.receivers.PowerSaveModeReceiver_MembersInjector;
import de.solvaren.tracker.internal.services.state.StateForegroundService;
import de.solvaren.tracker.internal.tracking.activity.ActivityTransitionReceiver;
import de.solvaren.tracker.internal.tracking.geofence.GeofenceScannerReceiver;
import de.solvaren.tracker.internal.work.BatteryCheckerWorker;
import de.solvaren.tracker.internal.work.EventBatchTransmitterWorker;
import de.solvaren.tracker.internal.work.LocationCheckerWorker;
import de.solvaren.tracker.internal.work.OnDemandServiceStartWorker;
import de.solvaren.tracker.internal.work.OnDemandTransmitterWorker;
import de.solvaren.tracker.internal.work.TrackerCheckerWorker;

import debug.Debugger;
import debug.DebuggerFactory;

import app.exit.BuildVersionFactory;
import device.ExitReasonReaderFactory;

import di.AccelerationTrackerFactory;
import app.exit.ActivityManagerFactory;
import di.ActivityRecognitionClientFactory;
import di.ActivityTransitionPendingIntentFactory;
import di.ApiEndpointFactory;
import di.AppModule;
import di.ApplicationFactory;
import di.BatteryCheckIntervalFactory;
import di.BatteryIntentFilterFactory;
import di.BatteryLevelThresholdFactory;
import di.ConfigFactory;
import di.ConnectivityManagerFactory;
import di.DatabaseFactory;
import di.DatabaseFileFactory;
import di.EventChannelFactory;
import di.EventDaoFactory;
import di.FusedLocationClientFactory;
import di.GeofencePendingIntentFactory;
import di.GeofencingClientFactory;
import di.HttpClientFactory;
import di.IntentModule;
import di.KeyAliasFactory;
import di.KeyStoreFactory;
import di.LocationManagerFactory;
import di.LocationProviderNamesFactory;
import di.LocationSettingsFactory;
import di.NetworkModule;
import di.NotificationManagerFactory;
import di.NotificationOptionsFactory;
import di.PowerManagerFactory;
import di.SensorManagerFactory;
import di.SerializerFactory;
import di.SystemServiceModule;
import di.TelephonyManagerFactory;
import di.TrackerStorageFactory;
import di.TrackingModule;
import di.TrackingOptionsFactory;
import di.TrackingPolicyFactory;
import di.WorkManagerFactory;

import app.dispatch.DispatcherProvider;
import dispatch.DispatcherProviderFactory;

import events.EventSink;
import events.EventSinkFactory;

import foreground.ForegroundServiceLauncher;
import foreground.ForegroundServiceLauncherFactory;
import foreground.StateForegroundServiceInjector;

import geofence.GeofenceEventExtractor;
import geofence.GeofenceEventExtractorFactory;
import geofence.GeofenceScannerReceiverInjector;
import geofence.GeofenceTracker;
import geofence.GeofenceTrackerFactory;

import http.ApiClientFactory;
import http.HeaderInterceptorFactory;

import javax.inject.Provider;

import json.JsonConverterFactory;

import location.LocationTracker;
import location.LocationTrackerFactory;

import manager.BatterySettingsManager;
import manager.BatterySettingsManagerFactory;
import manager.ConnectivityChecker;
import manager.ConnectivityCheckerFactory;
import manager.LocationServiceChecker;
import manager.LocationServiceCheckerFactory;
import manager.NotificationSettingsCheckerFactory;
import app.location.PermissionChecker;
import manager.PermissionCheckerFactory;
import app.location.StatusManager;
import manager.StatusManagerFactory;

import motion.StepCounter;
import motion.StepTracker;
import motion.StepTrackerFactory;

import notification.NotificationBuilder;
import notification.NotificationBuilderFactory;

import power.PowerSaveModeCheckerFactory;

import repository.EventRepository;
import repository.EventRepositoryFactory;

import security.DatabaseKeyFactory;

import sensor.AccelerationSamplerFactory;

import service.ServiceStarterFactory;

import settings.LocationSettings;

import app.tracking.lifecycle.StateController;
import state.StateControllerFactory;
import state.StateMachineFactory;
import state.TrackerManagerFactory;

import storage.TrackerStorage;

import time.TimeProvider;
import time.TimeProviderFactory;

import timer.TimerFactory;

import transmission.BatchTransmitter;
import transmission.BatchTransmitterFactory;
import transmission.CompressorFactory;

import trip.TripStateStoreFactory;
import trip.TripTracker;
import trip.TripTrackerFactory;

import upload.UploadConditions;
import upload.UploadConditionsFactory;

import work.BatteryCheckerScheduler;
import work.BatteryCheckerSchedulerFactory;
import work.BatteryCheckerWorkerInjector;
import work.EventBatchTransmitterScheduler;
import work.EventBatchTransmitterSchedulerFactory;
import work.EventBatchTransmitterWorkerInjector;
import work.LocationCheckerSchedulerFactory;
import work.LocationCheckerWorkerInjector;
import work.OnDemandServiceStartScheduler;
import work.OnDemandServiceStartSchedulerFactory;
import work.OnDemandServiceStartWorkerInjector;
import work.OnDemandTransmitterSchedulerFactory;
import work.OnDemandTransmitterWorkerInjector;
import work.TrackerCheckerScheduler;
import work.TrackerCheckerSchedulerFactory;
import work.TrackerCheckerWorkerInjector;

/**
 * Serves only to hold builder(), the Builder and the private implementation; build() returns a
 * TrackerInjector, so callers never get a TrackerComponent instance from this code.
 */
public abstract class TrackerComponent {

    /**
     * Each call returns a new, empty Builder, so separate callers share neither module settings
     * nor the graph they go on to build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Owns every provider of one graph, so two components built separately keep separate
     * singletons. The fields are raw Provider, so each inject helper casts the result of get(); a
     * provider wired to the wrong factory would surface as a ClassCastException on the first
     * injection that reads it, not at build time.
     */
    private static final class TrackerComponentImpl implements TrackerInjector {
        /**
         * Each provider field is assigned exactly once, inside initialize, and is not reassigned
         * afterwards; the field name matches the factory it wraps.
         */
        private Provider configProvider;
        private Provider applicationProvider;
        private Provider workManagerProvider;
        private Provider eventBatchTransmitterSchedulerProvider;
        private Provider onDemandTransmitterSchedulerProvider;
        private Provider notificationManagerProvider;
        private Provider buildVersionProvider;
        private Provider notificationBuilderProvider;
        private Provider powerManagerProvider;
        private Provider batterySettingsManagerProvider;
        private Provider notificationOptionsProvider;
        private Provider notificationSettingsCheckerProvider;
        private Provider locationManagerProvider;
        private Provider locationProviderNamesProvider;
        private Provider locationServiceCheckerProvider;
        private Provider permissionCheckerProvider;
        private Provider databaseFileProvider;
        private Provider keyStoreProvider;
        private Provider keyAliasProvider;
        private Provider databaseKeyProvider;
        private Provider databaseProvider;
        private Provider eventDaoProvider;
        private Provider serializerProvider;
        private Provider dispatcherProvider;
        private Provider eventRepositoryProvider;
        private Provider trackerStorageProvider;
        private Provider debuggerProvider;
        private Provider powerSaveModeCheckerProvider;
        private Provider serviceStarterProvider;
        private Provider foregroundServiceLauncherProvider;
        private Provider activityTransitionPendingIntentProvider;
        private Provider stateControllerProvider;
        private Provider trackingPolicyProvider;
        private Provider activityRecognitionClientProvider;
        private Provider timerProvider;
        private Provider eventChannelProvider;
        private Provider eventSinkProvider;
        private Provider tripStateStoreProvider;
        private Provider locationSettingsProvider;
        private Provider tripTrackerProvider;
        private Provider solvaRenControllerProvider;
        private Provider activityTransitionTrackerProvider;
        private Provider connectivityManagerProvider;
        private Provider connectivityTrackerProvider;
        private Provider sensorManagerProvider;
        private Provider accelerationTrackerProvider;
        private Provider fusedLocationClientProvider;
        private Provider locationTrackerProvider;
        private Provider geofencePendingIntentProvider;
        private Provider geofencingClientProvider;
        private Provider geofenceTrackerProvider;
        private Provider stepTrackerProvider;
        private Provider batteryLevelThresholdProvider;
        private Provider batteryCheckIntervalProvider;
        private Provider batteryCheckerProvider;
        private Provider batteryIntentFilterProvider;
        private Provider batterySettingsTrackerProvider;
        private Provider trackerCheckerSchedulerProvider;
        private Provider locationCheckerSchedulerProvider;
        private Provider batteryCheckerSchedulerProvider;
        private Provider trackerManagerProvider;
        private Provider uploadConditionsProvider;
        private Provider activityManagerProvider;
        private Provider exitReasonReaderProvider;
        private Provider stateMachineProvider;
        private Provider trackingOptionsProvider;
        private Provider statusManagerProvider;
        private Provider jsonConverterProvider;
        private Provider telephonyManagerProvider;
        private Provider headerInterceptorProvider;
        private Provider httpClientProvider;
        private Provider apiClientProvider;
        private Provider geofenceEventExtractorProvider;
        private Provider apiEndpointProvider;
        private Provider connectivityCheckerProvider;
        private Provider compressorProvider;
        private Provider batchTransmitterProvider;
        private Provider activityTransitionExtractorProvider;
        private Provider onDemandServiceStartSchedulerProvider;
        private final TrackerComponentImpl trackerComponentImpl = this;

        /**
         * Only build() calls this, and build() replaces any unset module with a default, so only
         * appModule can be null, and build() rejects that case first.
         */
        private TrackerComponentImpl(AppModule appModule, TrackingModule trackingModule, NetworkModule networkModule,
                SystemServiceModule systemServiceModule, IntentModule intentModule) {
            // The constructor runs initialize to completion, so every provider field is set and
            // both placeholders are bound before any inject overload can be reached.
            initialize(appModule, trackingModule, networkModule, systemServiceModule, intentModule);
        }

        /**
         * Order matters. Each factory stores the current value of the provider fields passed to
         * it, and a field not yet assigned is still null, so a provider must be assigned above any
         * line that hands it on. initialize calls get() on no provider, so nothing held by
         * DoubleCheck is built here; objects first appear when an inject helper asks for them.
         */
        private void initialize(AppModule appModule, TrackingModule trackingModule, NetworkModule networkModule,
                SystemServiceModule systemServiceModule, IntentModule intentModule) {
            // Memoized, so every factory that takes configProvider sees the same config object
            // once any of them calls get().
            configProvider = DoubleCheck.provider(ConfigFactory.create(appModule));
            // The Application comes from appModule; each system-service provider below combines it
            // with systemServiceModule.
            applicationProvider = DoubleCheck.provider(ApplicationFactory.create(appModule));
            // WorkManager is shared: all six schedulers wired in this method receive
            // workManagerProvider, so they enqueue through the same memoized instance.
            workManagerProvider = DoubleCheck.provider(WorkManagerFactory.create(appModule, applicationProvider));
            eventBatchTransmitterSchedulerProvider = DoubleCheck.provider(
                    EventBatchTransmitterSchedulerFactory.create(configProvider, workManagerProvider));
            onDemandTransmitterSchedulerProvider = DoubleCheck.provider(
                    OnDemandTransmitterSchedulerFactory.create(workManagerProvider));
            notificationManagerProvider = DoubleCheck.provider(
                    NotificationManagerFactory.create(systemServiceModule, applicationProvider));
            // The build-version helper is shared by the notification builder, the permission
            // checker, both pending-intent factories, the step tracker, the exit-reason reader and
            // the HTTP client.
            buildVersionProvider = DoubleCheck.provider(BuildVersionFactory.create());
            // The notification builder depends only on the notification manager and the build
            // version; the foreground service and the controller both receive this memoized
            // instance.
            notificationBuilderProvider = DoubleCheck.provider(
                    NotificationBuilderFactory.create(notificationManagerProvider, buildVersionProvider));
            // The power manager feeds both the battery settings manager and the power-save-mode
            // checker below.
            powerManagerProvider = DoubleCheck.provider(
                    PowerManagerFactory.create(systemServiceModule, applicationProvider));
            // Shared by the step tracker, battery checker, battery settings tracker, the
            // controller and three receivers, all of which get the same instance.
            batterySettingsManagerProvider = DoubleCheck.provider(
                    BatterySettingsManagerFactory.create(applicationProvider, powerManagerProvider));
            // Left unwrapped because the next statement casts it to NotificationOptionsFactory;
            // wrapping it in DoubleCheck would make that cast throw ClassCastException. Without
            // memoization, each get() goes back to the factory.
            notificationOptionsProvider = NotificationOptionsFactory.create(appModule);
            notificationSettingsCheckerProvider = DoubleCheck.provider(NotificationSettingsCheckerFactory.create(
                    applicationProvider, (NotificationOptionsFactory) notificationOptionsProvider));
            locationManagerProvider = DoubleCheck.provider(
                    LocationManagerFactory.create(systemServiceModule, applicationProvider));
            locationProviderNamesProvider = DoubleCheck.provider(LocationProviderNamesFactory.create(systemServiceModule));
            // Combines the location manager with the provider names from systemServiceModule; the
            // status manager and the controller both take this memoized checker.
            locationServiceCheckerProvider = DoubleCheck.provider(
                    LocationServiceCheckerFactory.create(locationManagerProvider, locationProviderNamesProvider));
            // The permission checker is used by the trip tracker, battery checker, status manager
            // and controller, so permission state comes from one object.
            permissionCheckerProvider = DoubleCheck.provider(
                    PermissionCheckerFactory.create(applicationProvider, buildVersionProvider));
            // The next four providers lead to the database: the key provider needs config, key
            // store and key alias, and the database needs both its file and that key, so all of
            // them must be assigned before databaseProvider.
            databaseFileProvider = DoubleCheck.provider(DatabaseFileFactory.create(appModule, applicationProvider));
            keyStoreProvider = DoubleCheck.provider(KeyStoreFactory.create(appModule, applicationProvider));
            keyAliasProvider = DoubleCheck.provider(KeyAliasFactory.create(appModule));
            databaseKeyProvider = DoubleCheck.provider(
                    DatabaseKeyFactory.create(configProvider, keyStoreProvider, keyAliasProvider));
            databaseProvider = DoubleCheck.provider(DatabaseFactory.create(appModule, applicationProvider,
                    databaseFileProvider, databaseKeyProvider));
            // TimeProviderFactory.create() is called inline instead of being kept in a field, so
            // the component caches no time provider for the DAO; the same pattern repeats for the
            // repository, the timer and the controller.
            eventDaoProvider = DoubleCheck.provider(
                    EventDaoFactory.create(appModule, databaseProvider, TimeProviderFactory.create()));
            serializerProvider = DoubleCheck.provider(SerializerFactory.create(appModule));
            dispatcherProvider = DoubleCheck.provider(DispatcherProviderFactory.create());
            // The event repository sits between the DAO and most trackers; it is memoized, so
            // every tracker writes through one repository.
            eventRepositoryProvider = DoubleCheck.provider(EventRepositoryFactory.create(eventDaoProvider,
                    serializerProvider, dispatcherProvider, TimeProviderFactory.create()));
            trackerStorageProvider = DoubleCheck.provider(TrackerStorageFactory.create(appModule));
            // The debugger needs the repository and storage, so it must come after both; many
            // trackers, receivers and the state machine take it.
            debuggerProvider = DoubleCheck.provider(
                    DebuggerFactory.create(eventRepositoryProvider, trackerStorageProvider));
            // Unwrapped for the same reason as the notification options: the next statement casts
            // it to PowerSaveModeCheckerFactory, which only holds for the raw factory.
            powerSaveModeCheckerProvider = PowerSaveModeCheckerFactory.create(powerManagerProvider);
            // Also unwrapped, because the launcher below casts it to ServiceStarterFactory.
            serviceStarterProvider = ServiceStarterFactory.create(applicationProvider,
                    (PowerSaveModeCheckerFactory) powerSaveModeCheckerProvider);
            // The launcher is memoized even though its service starter is not, so the launcher
            // itself is shared between the tracker manager and the on-demand service-start worker.
            foregroundServiceLauncherProvider = DoubleCheck.provider(ForegroundServiceLauncherFactory.create(
                    applicationProvider, debuggerProvider, (ServiceStarterFactory) serviceStarterProvider));
            // Memoized, so the activity transition tracker always receives one pending intent from
            // this component.
            activityTransitionPendingIntentProvider = DoubleCheck.provider(
                    ActivityTransitionPendingIntentFactory.create(intentModule, applicationProvider,
                            buildVersionProvider));
            // Bound later through setDelegate, since the state controller depends on trackers that depend on it.
            stateControllerProvider = new DelegateFactory<>();
            // The tracking policy reads from trackingModule and storage; the trip,
            // activity-transition, geofence and step trackers, the tracker manager and the state
            // controller all share it.
            trackingPolicyProvider = DoubleCheck.provider(
                    TrackingPolicyFactory.create(trackingModule, trackerStorageProvider));
            activityRecognitionClientProvider = DoubleCheck.provider(
                    ActivityRecognitionClientFactory.create(trackingModule, applicationProvider));
            // Not wrapped, so the component caches no timer; the trip, activity-transition and
            // location trackers each receive this provider and get whatever the factory yields on
            // their own get() calls.
            timerProvider = TimerFactory.create(TimeProviderFactory.create());
            eventChannelProvider = DoubleCheck.provider(EventChannelFactory.create(appModule));
            // The sink wraps the single memoized channel, so every tracker, receiver and observer
            // that takes eventSinkProvider publishes to the same channel.
            eventSinkProvider = DoubleCheck.provider(EventSinkFactory.create(eventChannelProvider));
            tripStateStoreProvider = DoubleCheck.provider(TripStateStoreFactory.create(trackerStorageProvider));
            // Location settings combine trackingModule, storage and config; the trip and location
            // trackers, tracker manager, state controller and location-checker worker share them.
            locationSettingsProvider = DoubleCheck.provider(
                    LocationSettingsFactory.create(trackingModule, trackerStorageProvider, configProvider));
            // The trip tracker must exist before the activity transition tracker and the tracker
            // manager, which both receive tripTrackerProvider.
            tripTrackerProvider = DoubleCheck.provider(TripTrackerFactory.create(applicationProvider,
                    eventRepositoryProvider, debuggerProvider, timerProvider, permissionCheckerProvider,
                    tripStateStoreProvider, trackingPolicyProvider, locationSettingsProvider));
            // Bound later through setDelegate, once everything it depends on exists.
            solvaRenControllerProvider = new DelegateFactory<>();
            // Receives the state controller placeholder and the controller placeholder before
            // either is bound. This is allowed because wrapping a factory in DoubleCheck does not
            // call get(); a get() on an unbound DelegateFactory throws IllegalStateException, but
            // none can happen before both setDelegate calls in initialize have run.
            activityTransitionTrackerProvider = DoubleCheck.provider(ActivityTransitionTrackerFactory.create(
                    activityTransitionPendingIntentProvider, stateControllerProvider, eventRepositoryProvider,
                    trackerStorageProvider, trackingPolicyProvider, activityRecognitionClientProvider, timerProvider,
                    eventSinkProvider, configProvider, tripTrackerProvider,
                    solvaRenControllerProvider));
            connectivityManagerProvider = DoubleCheck.provider(
                    ConnectivityManagerFactory.create(systemServiceModule, applicationProvider));
            // The connectivity manager is shared with the connectivity checker built near the end,
            // so the tracker and the checker query the same system service object.
            connectivityTrackerProvider = DoubleCheck.provider(ConnectivityTrackerFactory.create(
                    eventRepositoryProvider, connectivityManagerProvider, eventSinkProvider, configProvider));
            sensorManagerProvider = DoubleCheck.provider(
                    SensorManagerFactory.create(systemServiceModule, applicationProvider));
            // AccelerationSamplerFactory.create() is passed inline and unwrapped, so the tracker,
            // not the component, decides how many samplers it obtains.
            accelerationTrackerProvider = DoubleCheck.provider(AccelerationTrackerFactory.create(trackingModule,
                    sensorManagerProvider, AccelerationSamplerFactory.create(), eventRepositoryProvider,
                    trackerStorageProvider));
            fusedLocationClientProvider = DoubleCheck.provider(
                    FusedLocationClientFactory.create(trackingModule, applicationProvider));
            // Also takes the state controller placeholder, and is itself handed to the geofence
            // tracker below, so it must be assigned first.
            locationTrackerProvider = DoubleCheck.provider(LocationTrackerFactory.create(eventRepositoryProvider,
                    fusedLocationClientProvider, stateControllerProvider, trackerStorageProvider,
                    locationSettingsProvider, configProvider, eventSinkProvider, debuggerProvider, timerProvider));
            // Unlike the activity-transition pending intent, this one is not memoized, so the
            // geofence tracker receives a provider that goes to the factory on every get().
            geofencePendingIntentProvider = GeofencePendingIntentFactory.create(intentModule, applicationProvider,
                    buildVersionProvider);
            geofencingClientProvider = DoubleCheck.provider(
                    GeofencingClientFactory.create(trackingModule, applicationProvider));
            // Depends on the location tracker, which is why it follows it.
            geofenceTrackerProvider = DoubleCheck.provider(GeofenceTrackerFactory.create(geofencePendingIntentProvider,
                    eventRepositoryProvider, trackerStorageProvider, geofencingClientProvider, locationTrackerProvider,
                    eventSinkProvider, trackingPolicyProvider, debuggerProvider));
            // The step tracker combines the sensor manager with storage, policy, battery settings,
            // build version and the dispatcher provider.
            stepTrackerProvider = DoubleCheck.provider(StepTrackerFactory.create(sensorManagerProvider,
                    trackerStorageProvider, trackingPolicyProvider, batterySettingsManagerProvider,
                    buildVersionProvider, dispatcherProvider));
            // The threshold and the interval are read from appModule without memoization; only the
            // battery settings tracker consumes them.
            batteryLevelThresholdProvider = BatteryLevelThresholdFactory.create(appModule);
            batteryCheckIntervalProvider = BatteryCheckIntervalFactory.create(appModule);
            // Takes the controller placeholder while it is still unbound; it resolves to the real
            // controller once that placeholder's setDelegate runs.
            batteryCheckerProvider = DoubleCheck.provider(BatteryCheckerFactory.create(applicationProvider,
                    batterySettingsManagerProvider, permissionCheckerProvider, solvaRenControllerProvider));
            batteryIntentFilterProvider = DoubleCheck.provider(BatteryIntentFilterFactory.create(intentModule));
            // Gathers ten providers, including the checker, threshold, interval and intent filter
            // built just above; three receivers later inject this same memoized tracker.
            batterySettingsTrackerProvider = DoubleCheck.provider(BatterySettingsTrackerFactory.create(
                    applicationProvider, configProvider, eventSinkProvider, eventRepositoryProvider,
                    batterySettingsManagerProvider, batteryLevelThresholdProvider, batteryCheckIntervalProvider,
                    batteryCheckerProvider, trackerStorageProvider, batteryIntentFilterProvider));
            // These three schedulers all take configProvider and workManagerProvider and are
            // passed only to the tracker manager.
            trackerCheckerSchedulerProvider = DoubleCheck.provider(
                    TrackerCheckerSchedulerFactory.create(configProvider, workManagerProvider));
            locationCheckerSchedulerProvider = DoubleCheck.provider(
                    LocationCheckerSchedulerFactory.create(configProvider, workManagerProvider));
            batteryCheckerSchedulerProvider = DoubleCheck.provider(
                    BatteryCheckerSchedulerFactory.create(configProvider, workManagerProvider));
            // Collects the foreground launcher, all eight trackers built above, four schedulers,
            // policy, settings, storage, the repository and the controller placeholder. It must
            // follow every one of them and precede the state machine that consumes it.
            trackerManagerProvider = DoubleCheck.provider(TrackerManagerFactory.create(
                    foregroundServiceLauncherProvider, activityTransitionTrackerProvider, connectivityTrackerProvider,
                    accelerationTrackerProvider, locationTrackerProvider, tripTrackerProvider, geofenceTrackerProvider,
                    stepTrackerProvider, batterySettingsTrackerProvider, eventBatchTransmitterSchedulerProvider,
                    trackerCheckerSchedulerProvider, locationCheckerSchedulerProvider, batteryCheckerSchedulerProvider,
                    trackingPolicyProvider, locationSettingsProvider, trackerStorageProvider, eventRepositoryProvider,
                    solvaRenControllerProvider));
            // Shared by the state machine, the API client's controller and three workers, so they
            // all evaluate upload conditions through one object.
            uploadConditionsProvider = DoubleCheck.provider(
                    UploadConditionsFactory.create(eventRepositoryProvider, trackerStorageProvider, configProvider));
            activityManagerProvider = DoubleCheck.provider(
                    ActivityManagerFactory.create(systemServiceModule, applicationProvider));
            // The exit-reason reader needs the activity manager, build version and debugger; only
            // the state machine uses it.
            exitReasonReaderProvider = DoubleCheck.provider(
                    ExitReasonReaderFactory.create(activityManagerProvider, buildVersionProvider, debuggerProvider));
            // Depends on the tracker manager, and through it on the state controller placeholder,
            // so the state controller cannot be built before this point.
            stateMachineProvider = DoubleCheck.provider(StateMachineFactory.create(trackerManagerProvider,
                    eventRepositoryProvider, onDemandTransmitterSchedulerProvider, uploadConditionsProvider,
                    exitReasonReaderProvider, trackerStorageProvider, eventSinkProvider, debuggerProvider,
                    dispatcherProvider, configProvider));
            trackingOptionsProvider = DoubleCheck.provider(TrackingOptionsFactory.create(trackingModule));
            // Needs the state controller, while the state controller below needs
            // statusManagerProvider. This direct cycle is why the state controller starts as a
            // placeholder: the status manager takes the placeholder and the real controller takes
            // the finished status manager.
            statusManagerProvider = DoubleCheck.provider(StatusManagerFactory.create(permissionCheckerProvider,
                    locationServiceCheckerProvider, stateControllerProvider, configProvider, debuggerProvider));
            // Binds the placeholder to the memoized real controller. A DelegateFactory accepts
            // setDelegate only once and throws IllegalStateException on a second call. After this,
            // the activity-transition tracker, location tracker, status manager, controller and
            // location-checker worker all resolve to this one controller.
            DelegateFactory.setDelegate(stateControllerProvider, DoubleCheck.provider(StateControllerFactory.create(
                    stateMachineProvider, trackingOptionsProvider, statusManagerProvider, configProvider,
                    trackingPolicyProvider, locationSettingsProvider)));
            jsonConverterProvider = DoubleCheck.provider(JsonConverterFactory.create(serializerProvider));
            telephonyManagerProvider = DoubleCheck.provider(
                    TelephonyManagerFactory.create(systemServiceModule, applicationProvider));
            // The header interceptor is memoized and passed to both the HTTP client and the batch
            // transmitter, so both see the same interceptor instance.
            headerInterceptorProvider = DoubleCheck.provider(HeaderInterceptorFactory.create(configProvider));
            httpClientProvider = DoubleCheck.provider(HttpClientFactory.create(appModule, applicationProvider,
                    telephonyManagerProvider, buildVersionProvider, configProvider, headerInterceptorProvider));
            // The API client needs the serializer, the JSON converter, the HTTP client, config and
            // the on-demand scheduler; it must exist before the controller below, which takes
            // apiClientProvider.
            apiClientProvider = DoubleCheck.provider(ApiClientFactory.create(serializerProvider, jsonConverterProvider,
                    httpClientProvider, configProvider, onDemandTransmitterSchedulerProvider));
            // Bound last of the two controllers because it needs the API client and the state
            // controller, which is bound by now. The activity-transition tracker, battery checker
            // and tracker manager took the placeholder earlier and now resolve to this memoized
            // instance.
            DelegateFactory.setDelegate(solvaRenControllerProvider,
                    DoubleCheck.provider(MotionTagControllerFactory.create(eventBatchTransmitterSchedulerProvider,
                            onDemandTransmitterSchedulerProvider, notificationBuilderProvider,
                            batterySettingsManagerProvider, notificationSettingsCheckerProvider,
                            locationServiceCheckerProvider, permissionCheckerProvider, stateControllerProvider,
                            databaseProvider, eventSinkProvider, apiClientProvider, dispatcherProvider,
                            uploadConditionsProvider, TimeProviderFactory.create())));
            // The providers from here on depend on nothing still unbound and are consumed by the
            // batch transmitter or directly by the inject helpers.
            geofenceEventExtractorProvider = DoubleCheck.provider(GeofenceEventExtractorFactory.create());
            apiEndpointProvider = DoubleCheck.provider(ApiEndpointFactory.create(networkModule));
            // The checker reuses the connectivity manager; the batch transmitter and the network
            // callback observer receive the same instance.
            connectivityCheckerProvider = DoubleCheck.provider(
                    ConnectivityCheckerFactory.create(connectivityManagerProvider));
            compressorProvider = DoubleCheck.provider(CompressorFactory.create());
            // Shared by the event-batch and on-demand transmitter workers, which inject the same
            // memoized transmitter. It draws events from the DAO directly rather than through the
            // repository.
            batchTransmitterProvider = DoubleCheck.provider(BatchTransmitterFactory.create(apiEndpointProvider,
                    eventDaoProvider, serializerProvider, connectivityCheckerProvider, compressorProvider,
                    apiClientProvider, headerInterceptorProvider, eventSinkProvider, trackerStorageProvider,
                    dispatcherProvider, debuggerProvider));
            activityTransitionExtractorProvider = DoubleCheck.provider(ActivityTransitionExtractorFactory.create());
            // Used only by the foreground service; it shares WorkManager with the other
            // schedulers.
            onDemandServiceStartSchedulerProvider = DoubleCheck.provider(
                    OnDemandServiceStartSchedulerFactory.create(workManagerProvider));
        }

        /**
         * Each public inject overload forwards to a private helper that sets the object's members;
         * the helpers return the object, but these overloads discard that value.
         */
        @Override
        public void inject(SolvaRenImpl impl) {
            injectSolvaRenImpl(impl);
        }

        @Override
        public void inject(LocationServiceReceiver receiver) {
            injectLocationServiceReceiver(receiver);
        }

        @Override
        public void inject(GeofenceScannerReceiver receiver) {
            injectGeofenceScannerReceiver(receiver);
        }

        @Override
        public void inject(TrackerCheckerWorker worker) {
            injectTrackerCheckerWorker(worker);
        }

        @Override
        public void inject(EventBatchTransmitterWorker worker) {
            injectEventBatchTransmitterWorker(worker);
        }

        @Override
        public void inject(BatteryCheckerWorker worker) {
            injectBatteryCheckerWorker(worker);
        }

        @Override
        public void inject(NetworkCallbackObserver observer) {
            injectNetworkCallbackObserver(observer);
        }

        @Override
        public void inject(ActivityTransitionReceiver receiver) {
            injectActivityTransitionReceiver(receiver);
        }

        @Override
        public void inject(BootAppUpdateReceiver receiver) {
            injectBootAppUpdateReceiver(receiver);
        }

        @Override
        public void inject(OnDemandTransmitterWorker worker) {
            injectOnDemandTransmitterWorker(worker);
        }

        @Override
        public void inject(OnDemandServiceStartWorker worker) {
            injectOnDemandServiceStartWorker(worker);
        }

        @Override
        public void inject(LocationCheckerWorker worker) {
            injectLocationCheckerWorker(worker);
        }

        @Override
        public void inject(StateForegroundService service) {
            injectStateForegroundService(service);
        }

        @Override
        public void inject(PowerSaveModeReceiver receiver) {
            injectPowerSaveModeReceiver(receiver);
        }

        @Override
        public void inject(BatteryOptimizationsReceiver receiver) {
            injectBatteryOptimizationsReceiver(receiver);
        }

        /**
         * Gives the impl the controller behind the placeholder. The placeholder is bound during
         * construction, so get() reaches the memoized controller rather than throwing.
         */
        private SolvaRenImpl injectSolvaRenImpl(SolvaRenImpl impl) {
            MotionTagInjector.injectSolvaRenController(impl, (MotionTagController) solvaRenControllerProvider.get());
            return impl;
        }

        /**
         * Sets four members. The status manager is the same memoized instance the tracker-checker
         * and location-checker workers receive, since all three call get() on one provider.
         */
        private LocationServiceReceiver injectLocationServiceReceiver(LocationServiceReceiver receiver) {
            LocationServiceReceiver_MembersInjector.injectStatusManager(receiver,
                    (StatusManager) statusManagerProvider.get());
            LocationServiceReceiver_MembersInjector.injectBatterySettingsTracker(receiver,
                    (BatterySettingsTracker) batterySettingsTrackerProvider.get());
            LocationServiceReceiver_MembersInjector.injectBatterySettingsManager(receiver,
                    (BatterySettingsManager) batterySettingsManagerProvider.get());
            LocationServiceReceiver_MembersInjector.injectDebugger(receiver, (Debugger) debuggerProvider.get());
            return receiver;
        }

        /**
         * The receiver gets the geofence event extractor, the shared sink, storage and the
         * debugger; the extractor is memoized, so repeated injections reuse one extractor.
         */
        private GeofenceScannerReceiver injectGeofenceScannerReceiver(GeofenceScannerReceiver receiver) {
            GeofenceScannerReceiverInjector.injectGeofenceEventExtractor(receiver,
                    (GeofenceEventExtractor) geofenceEventExtractorProvider.get());
            GeofenceScannerReceiverInjector.injectEventSink(receiver, (EventSink) eventSinkProvider.get());
            GeofenceScannerReceiverInjector.injectTrackerStorage(receiver, (TrackerStorage) trackerStorageProvider.get());
            GeofenceScannerReceiverInjector.injectDebugger(receiver, (Debugger) debuggerProvider.get());
            return receiver;
        }

        /**
         * Only three members: storage, the dispatcher provider and the shared status manager.
         */
        private TrackerCheckerWorker injectTrackerCheckerWorker(TrackerCheckerWorker worker) {
            TrackerCheckerWorkerInjector.injectTrackerStorage(worker, (TrackerStorage) trackerStorageProvider.get());
            TrackerCheckerWorkerInjector.injectDispatcherProvider(worker, (DispatcherProvider) dispatcherProvider.get());
            TrackerCheckerWorkerInjector.injectStatusManager(worker, (StatusManager) statusManagerProvider.get());
            return worker;
        }

        /**
         * Sets six members, including the database itself and the memoized batch transmitter
         * shared with the on-demand worker.
         */
        private EventBatchTransmitterWorker injectEventBatchTransmitterWorker(EventBatchTransmitterWorker worker) {
            EventBatchTransmitterWorkerInjector.injectApplication(worker, (Application) applicationProvider.get());
            EventBatchTransmitterWorkerInjector.injectTrackerStorage(worker,
                    (TrackerStorage) trackerStorageProvider.get());
            EventBatchTransmitterWorkerInjector.injectBatchTransmitter(worker,
                    (BatchTransmitter) batchTransmitterProvider.get());
            EventBatchTransmitterWorkerInjector.injectDatabase(worker, (TrackerDatabase) databaseProvider.get());
            EventBatchTransmitterWorkerInjector.injectDispatcherProvider(worker,
                    (DispatcherProvider) dispatcherProvider.get());
            EventBatchTransmitterWorkerInjector.injectUploadConditions(worker,
                    (UploadConditions) uploadConditionsProvider.get());
            return worker;
        }

        /**
         * Every member except the time provider comes from a memoized provider. The time provider
         * is created with new on each injection, so it is not shared with the rest of the graph.
         */
        private BatteryCheckerWorker injectBatteryCheckerWorker(BatteryCheckerWorker worker) {
            BatteryCheckerWorkerInjector.injectApplication(worker, (Application) applicationProvider.get());
            BatteryCheckerWorkerInjector.injectTrackerStorage(worker, (TrackerStorage) trackerStorageProvider.get());
            BatteryCheckerWorkerInjector.injectDispatcherProvider(worker, (DispatcherProvider) dispatcherProvider.get());
            BatteryCheckerWorkerInjector.injectBatteryChecker(worker, (BatteryChecker) batteryCheckerProvider.get());
            BatteryCheckerWorkerInjector.injectEventRepository(worker, (EventRepository) eventRepositoryProvider.get());
            BatteryCheckerWorkerInjector.injectTimeProvider(worker, new TimeProvider());
            BatteryCheckerWorkerInjector.injectBatteryIntentFilter(worker,
                    (IntentFilter) batteryIntentFilterProvider.get());
            return worker;
        }

        /**
         * The observer receives the same connectivity checker as the batch transmitter, along with
         * the shared sink and storage.
         */
        private NetworkCallbackObserver injectNetworkCallbackObserver(NetworkCallbackObserver observer) {
            NetworkCallbackObserverInjector.injectConnectivityChecker(observer,
                    (ConnectivityChecker) connectivityCheckerProvider.get());
            NetworkCallbackObserverInjector.injectEventSink(observer, (EventSink) eventSinkProvider.get());
            NetworkCallbackObserverInjector.injectTrackerStorage(observer, (TrackerStorage) trackerStorageProvider.get());
            return observer;
        }

        /**
         * Only an extractor and the sink are set; both are memoized, so every injected receiver
         * reuses the same pair.
         */
        private ActivityTransitionReceiver injectActivityTransitionReceiver(ActivityTransitionReceiver receiver) {
            ActivityTransitionReceiverInjector.injectActivityTransitionExtractor(receiver,
                    (ActivityTransitionExtractor) activityTransitionExtractorProvider.get());
            ActivityTransitionReceiverInjector.injectEventSink(receiver, (EventSink) eventSinkProvider.get());
            return receiver;
        }

        /**
         * Sets the debugger and nothing else.
         */
        private BootAppUpdateReceiver injectBootAppUpdateReceiver(BootAppUpdateReceiver receiver) {
            BootAppUpdateReceiver_MembersInjector.injectDebugger(receiver, (Debugger) debuggerProvider.get());
            return receiver;
        }

        /**
         * Shares the batch transmitter and upload conditions with the event-batch worker, so both
         * workers act on the same objects.
         */
        private OnDemandTransmitterWorker injectOnDemandTransmitterWorker(OnDemandTransmitterWorker worker) {
            OnDemandTransmitterWorkerInjector.injectTrackerStorage(worker, (TrackerStorage) trackerStorageProvider.get());
            OnDemandTransmitterWorkerInjector.injectBatchTransmitter(worker,
                    (BatchTransmitter) batchTransmitterProvider.get());
            OnDemandTransmitterWorkerInjector.injectUploadConditions(worker,
                    (UploadConditions) uploadConditionsProvider.get());
            OnDemandTransmitterWorkerInjector.injectDispatcherProvider(worker,
                    (DispatcherProvider) dispatcherProvider.get());
            return worker;
        }

        /**
         * The foreground launcher here is the same memoized instance the tracker manager holds,
         * though its service starter was not memoized.
         */
        private OnDemandServiceStartWorker injectOnDemandServiceStartWorker(OnDemandServiceStartWorker worker) {
            OnDemandServiceStartWorkerInjector.injectTrackerStorage(worker,
                    (TrackerStorage) trackerStorageProvider.get());
            OnDemandServiceStartWorkerInjector.injectDispatcherProvider(worker,
                    (DispatcherProvider) dispatcherProvider.get());
            OnDemandServiceStartWorkerInjector.injectUploadConditions(worker,
                    (UploadConditions) uploadConditionsProvider.get());
            OnDemandServiceStartWorkerInjector.injectForegroundServiceLauncher(worker,
                    (ForegroundServiceLauncher) foregroundServiceLauncherProvider.get());
            return worker;
        }

        /**
         * Receives the state controller through the bound placeholder; the cast to StateController
         * holds because the delegate was created by StateControllerFactory.
         */
        private LocationCheckerWorker injectLocationCheckerWorker(LocationCheckerWorker worker) {
            LocationCheckerWorkerInjector.injectEventRepository(worker, (EventRepository) eventRepositoryProvider.get());
            LocationCheckerWorkerInjector.injectFusedLocationClient(worker,
                    (FusedLocationProviderClient) fusedLocationClientProvider.get());
            LocationCheckerWorkerInjector.injectStateController(worker, (StateController) stateControllerProvider.get());
            LocationCheckerWorkerInjector.injectStatusManager(worker, (StatusManager) statusManagerProvider.get());
            LocationCheckerWorkerInjector.injectTrackerStorage(worker, (TrackerStorage) trackerStorageProvider.get());
            LocationCheckerWorkerInjector.injectDispatcherProvider(worker,
                    (DispatcherProvider) dispatcherProvider.get());
            LocationCheckerWorkerInjector.injectLocationSettings(worker,
                    (LocationSettings) locationSettingsProvider.get());
            return worker;
        }

        /**
         * The foreground service gets the shared notification builder, storage and the
         * service-start scheduler, whose only consumer is this service.
         */
        private StateForegroundService injectStateForegroundService(StateForegroundService service) {
            StateForegroundServiceInjector.injectNotificationBuilder(service,
                    (NotificationBuilder) notificationBuilderProvider.get());
            StateForegroundServiceInjector.injectTrackerStorage(service, (TrackerStorage) trackerStorageProvider.get());
            StateForegroundServiceInjector.injectOnDemandServiceStartScheduler(service,
                    (OnDemandServiceStartScheduler) onDemandServiceStartSchedulerProvider.get());
            return service;
        }

        /**
         * The power-save and battery-optimization receivers get the same three memoized objects,
         * so both act on one battery settings tracker and manager.
         */
        private PowerSaveModeReceiver injectPowerSaveModeReceiver(PowerSaveModeReceiver receiver) {
            PowerSaveModeReceiver_MembersInjector.injectBatterySettingsTracker(receiver,
                    (BatterySettingsTracker) batterySettingsTrackerProvider.get());
            PowerSaveModeReceiver_MembersInjector.injectBatterySettingsManager(receiver,
                    (BatterySettingsManager) batterySettingsManagerProvider.get());
            PowerSaveModeReceiver_MembersInjector.injectDebugger(receiver, (Debugger) debuggerProvider.get());
            return receiver;
        }

        /**
         * Identical wiring to the power-save receiver; changing one helper without the other would
         * give the receivers different members.
         */
        private BatteryOptimizationsReceiver injectBatteryOptimizationsReceiver(BatteryOptimizationsReceiver receiver) {
            BatteryOptimizationsReceiver_MembersInjector.injectBatterySettingsTracker(receiver,
                    (BatterySettingsTracker) batterySettingsTrackerProvider.get());
            BatteryOptimizationsReceiver_MembersInjector.injectBatterySettingsManager(receiver,
                    (BatterySettingsManager) batterySettingsManagerProvider.get());
            BatteryOptimizationsReceiver_MembersInjector.injectDebugger(receiver, (Debugger) debuggerProvider.get());
            return receiver;
        }

        /**
         * The remaining inject overloads belong to the TrackerInjector contract but set no
         * members, so passing an instance leaves it unchanged.
         */
        @Override
        public void inject(TrackerDatabase database) {}

        @Override
        public void inject(StateController stateController) {}

        @Override
        public void inject(LocationServiceChecker locationServiceChecker) {}

        @Override
        public void inject(PermissionChecker permissionChecker) {}

        @Override
        public void inject(ActivityTransitionTracker activityTransitionTracker) {}

        @Override
        public void inject(TripTracker tripTracker) {}

        @Override
        public void inject(ConnectivityTracker connectivityTracker) {}

        @Override
        public void inject(GeofenceTracker geofenceTracker) {}

        @Override
        public void inject(LocationTracker locationTracker) {}

        @Override
        public void inject(StepCounter stepCounter) {}

        @Override
        public void inject(StepTracker stepTracker) {}

        @Override
        public void inject(BatteryCheckerScheduler batteryCheckerScheduler) {}

        @Override
        public void inject(EventBatchTransmitterScheduler eventBatchTransmitterScheduler) {}

        @Override
        public void inject(OnDemandServiceStartScheduler onDemandServiceStartScheduler) {}

        @Override
        public void inject(TrackerCheckerScheduler trackerCheckerScheduler) {}

        @Override
        public void inject(MotionTagController solvaRenController) {}

        @Override
        public void inject(TrackerStorage trackerStorage) {}

        @Override
        public void inject(BatchTransmitter batchTransmitter) {}
    }

    /**
     * Setters reject null at once, so each module field is either unset or non-null when build()
     * runs.
     */
    public static final class Builder {
        /**
         * The only module with no default; build() refuses to continue without it.
         */
        private AppModule appModule;
        private TrackingModule trackingModule;
        private NetworkModule networkModule;
        private SystemServiceModule systemServiceModule;
        /**
         * No setter assigns this field, so build() always fills it with a new IntentModule.
         */
        private IntentModule intentModule;

        /**
         * Private, so builder() is the only way to obtain a Builder.
         */
        private Builder() {}

        /**
         * Preconditions.checkNotNull throws NullPointerException on null, so a null AppModule is
         * caught here when passed explicitly, and in build() when the setter is never called.
         */
        public Builder appModule(AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public Builder trackingModule(TrackingModule trackingModule) {
            this.trackingModule = Preconditions.checkNotNull(trackingModule);
            return this;
        }

        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }

        public Builder systemServiceModule(SystemServiceModule systemServiceModule) {
            this.systemServiceModule = Preconditions.checkNotNull(systemServiceModule);
            return this;
        }

        /**
         * Example: builder().appModule(m).build() leaves four modules unset, so build() creates a
         * TrackingModule, NetworkModule, SystemServiceModule and IntentModule. Those defaults are
         * stored in the builder's fields, so a second build() reuses the same module objects but
         * still creates a separate component with its own singletons.
         */
        public TrackerInjector build() {
            // Throws IllegalStateException when appModule was never set; the remaining modules
            // fall back to defaults.
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            if (trackingModule == null) {
                trackingModule = new TrackingModule();
            }
            if (networkModule == null) {
                networkModule = new NetworkModule();
            }
            if (systemServiceModule == null) {
                systemServiceModule = new SystemServiceModule();
            }
            if (intentModule == null) {
                intentModule = new IntentModule();
            }
            // Returned as TrackerInjector, so callers reach the graph only through the inject
            // overloads.
            return new TrackerComponentImpl(appModule, trackingModule, networkModule, systemServiceModule,
                    intentModule);
        }
    }
}
