/*
 * Dagger factory for MotionTagController: it keeps a Provider for each of its fourteen constructor
 * arguments and builds a new controller on every get(). get() draws values from seven of them,
 * notificationBuilder, stateController, database, eventSink, apiClient, dispatcherProvider and
 * uploadConditions, in the order the controller's constructor lists them. Each controller makes
 * its own coroutine scope and registers itself on the event sink in initialize(), so a second
 * get() yields an independent object with its own callback slot.
 */
package api;

import androidx.core.app.NotificationManagerCompat;
import app.dispatch.DispatcherProvider;
import app.location.PermissionChecker;
import app.tracking.lifecycle.StateController;
import dagger.internal.Factory;
import database.TrackerDatabase;
import events.EventSink;
import identity.AuthManager;
import javax.inject.Provider;
import manager.BatterySettingsManager;
import manager.LocationServiceChecker;
import notification.NotificationBuilder;
import time.TimeProvider;
import upload.UploadConditions;
import work.EventBatchTransmitterScheduler;
import work.OnDemandTransmitterWorkManager;

/**
 * The tracker's controller.
 */
public final class MotionTagControllerFactory implements Factory<MotionTagController> {
    private final Provider<EventBatchTransmitterScheduler> eventBatchTransmitterScheduler;
    private final Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler;
    /**
     * Its notification property receives the app's notification in the controller's initialize().
     */
    private final Provider<NotificationBuilder> notificationBuilder;
    private final Provider<BatterySettingsManager> batterySettingsManager;
    private final Provider<NotificationManagerCompat> notificationSettingsChecker;
    private final Provider<LocationServiceChecker> locationServiceChecker;
    private final Provider<PermissionChecker> permissionChecker;
    /**
     * Its session machine holds whether tracking is on; the controller's start, stop, resume and
     * isTrackingActive calls all go to it.
     */
    private final Provider<StateController> stateController;
    /**
     * The controller's clearData() empties this database's events on the IO context.
     */
    private final Provider<TrackerDatabase> database;
    private final Provider<EventSink> eventSink;
    /**
     * Holds the user token and builds the user agent whose sessionId serves as the task id.
     */
    private final Provider<AuthManager> apiClient;
    /**
     * Supplies the main context for the controller's scope and the IO context for clearing events.
     */
    private final Provider<DispatcherProvider> dispatcherProvider;
    /**
     * Keeps the notification and the wifi-only transfer flag that the controller sets and reads.
     */
    private final Provider<UploadConditions> uploadConditions;
    private final Provider<TimeProvider> timeProvider;

    public MotionTagControllerFactory(Provider<EventBatchTransmitterScheduler> eventBatchTransmitterScheduler, Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler, Provider<NotificationBuilder> notificationBuilder, Provider<BatterySettingsManager> batterySettingsManager, Provider<NotificationManagerCompat> notificationSettingsChecker, Provider<LocationServiceChecker> locationServiceChecker, Provider<PermissionChecker> permissionChecker, Provider<StateController> stateController, Provider<TrackerDatabase> database, Provider<EventSink> eventSink, Provider<AuthManager> apiClient, Provider<DispatcherProvider> dispatcherProvider, Provider<UploadConditions> uploadConditions, Provider<TimeProvider> timeProvider) {
        this.eventBatchTransmitterScheduler = eventBatchTransmitterScheduler;
        this.onDemandTransmitterScheduler = onDemandTransmitterScheduler;
        this.notificationBuilder = notificationBuilder;
        this.batterySettingsManager = batterySettingsManager;
        this.notificationSettingsChecker = notificationSettingsChecker;
        this.locationServiceChecker = locationServiceChecker;
        this.permissionChecker = permissionChecker;
        this.stateController = stateController;
        this.database = database;
        this.eventSink = eventSink;
        this.apiClient = apiClient;
        this.dispatcherProvider = dispatcherProvider;
        this.uploadConditions = uploadConditions;
        this.timeProvider = timeProvider;
    }

    @Override
    public MotionTagController get() {
        // Each call takes a fresh get() from every provider it uses, so the scoping of those
        // bindings decides whether controllers share a database or a state controller.
        return new MotionTagController(notificationBuilder.get(), stateController.get(), database.get(), eventSink.get(),
                apiClient.get(), dispatcherProvider.get(), uploadConditions.get());
    }

    /**
     * Static counterpart of the constructor, taking the same fourteen providers in the same order.
     */
    public static MotionTagControllerFactory create(Provider<EventBatchTransmitterScheduler> eventBatchTransmitterScheduler, Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler, Provider<NotificationBuilder> notificationBuilder, Provider<BatterySettingsManager> batterySettingsManager, Provider<NotificationManagerCompat> notificationSettingsChecker, Provider<LocationServiceChecker> locationServiceChecker, Provider<PermissionChecker> permissionChecker, Provider<StateController> stateController, Provider<TrackerDatabase> database, Provider<EventSink> eventSink, Provider<AuthManager> apiClient, Provider<DispatcherProvider> dispatcherProvider, Provider<UploadConditions> uploadConditions, Provider<TimeProvider> timeProvider) {
        return new MotionTagControllerFactory(eventBatchTransmitterScheduler, onDemandTransmitterScheduler, notificationBuilder, batterySettingsManager, notificationSettingsChecker, locationServiceChecker, permissionChecker, stateController, database, eventSink, apiClient, dispatcherProvider, uploadConditions, timeProvider);
    }
}
