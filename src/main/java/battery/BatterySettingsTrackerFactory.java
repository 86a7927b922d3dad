/*
 * Dagger factory that keeps ten providers and builds a new BatterySettingsTracker on each get(),
 * asking each provider it uses for a value at that moment. The tracker is given seven values, in
 * its constructor's order.
 */
package battery;

import android.app.Application;
import android.content.IntentFilter;
import dagger.internal.Factory;
import events.EventSink;
import javax.inject.Provider;
import manager.BatterySettingsManager;
import processing.EventProcessor;
import repository.EventRepository;
import session.Session;
import storage.TrackerStorage;

/**
 * Tracks battery and power settings.
 */
public final class BatterySettingsTrackerFactory implements Factory<BatterySettingsTracker> {
    private final Provider<Application> application;
    private final Provider<Session> config;
    private final Provider<EventSink> eventSink;
    /**
     * Must yield an object that is also an EventProcessor.
     */
    private final Provider<EventRepository> eventRepository;
    private final Provider<BatterySettingsManager> batterySettingsManager;
    private final Provider<Integer> batteryLevelThreshold;
    private final Provider<Long> batteryCheckInterval;
    /**
     * Supplies the checker that builds the Battery and SDKSettings events.
     */
    private final Provider<BatteryChecker> batteryChecker;
    /**
     * TrackerStorage fills the tracker's TimeController parameter, so record() takes its
     * timestamps from it.
     */
    private final Provider<TrackerStorage> trackerStorage;
    /**
     * The filter the tracker hands to registerReceiver when reading the battery broadcast.
     */
    private final Provider<IntentFilter> batteryIntentFilter;

    public BatterySettingsTrackerFactory(Provider<Application> application, Provider<Session> config, Provider<EventSink> eventSink, Provider<EventRepository> eventRepository, Provider<BatterySettingsManager> batterySettingsManager, Provider<Integer> batteryLevelThreshold, Provider<Long> batteryCheckInterval, Provider<BatteryChecker> batteryChecker, Provider<TrackerStorage> trackerStorage, Provider<IntentFilter> batteryIntentFilter) {
        this.application = application;
        this.config = config;
        this.eventSink = eventSink;
        this.eventRepository = eventRepository;
        this.batterySettingsManager = batterySettingsManager;
        this.batteryLevelThreshold = batteryLevelThreshold;
        this.batteryCheckInterval = batteryCheckInterval;
        this.batteryChecker = batteryChecker;
        this.trackerStorage = trackerStorage;
        this.batteryIntentFilter = batteryIntentFilter;
    }

    @Override
    public BatterySettingsTracker get() {
        // The cast to EventProcessor throws ClassCastException at get() if the repository binding
        // does not implement it; trackerStorage.get() compiles only because TrackerStorage is a
        // TimeController.
        return new BatterySettingsTracker(application.get(), eventSink.get(), (EventProcessor) eventRepository.get(), batterySettingsManager.get(),
                batteryChecker.get(), trackerStorage.get(), batteryIntentFilter.get());
    }

    /**
     * Static counterpart of the constructor, taking the same ten providers in the same order.
     */
    public static BatterySettingsTrackerFactory create(Provider<Application> application, Provider<Session> config, Provider<EventSink> eventSink, Provider<EventRepository> eventRepository, Provider<BatterySettingsManager> batterySettingsManager, Provider<Integer> batteryLevelThreshold, Provider<Long> batteryCheckInterval, Provider<BatteryChecker> batteryChecker, Provider<TrackerStorage> trackerStorage, Provider<IntentFilter> batteryIntentFilter) {
        return new BatterySettingsTrackerFactory(application, config, eventSink, eventRepository, batterySettingsManager, batteryLevelThreshold, batteryCheckInterval, batteryChecker, trackerStorage, batteryIntentFilter);
    }
}
