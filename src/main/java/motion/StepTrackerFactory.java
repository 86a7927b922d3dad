/*
 * Supplies Dagger with a StepTracker. Each get call builds a new tracker, with an empty baseline
 * and zero steps, from the SensorManager, the TrackerStorage and the DispatcherProvider that the
 * providers return. The TrackerStorage is passed in the tracker's time-controller position, and
 * the DispatcherProvider is passed in its messenger position. create is a static equivalent of the
 * constructor.
 */
package motion;

import android.hardware.SensorManager;
import app.dispatch.DispatcherProvider;
import app.exit.BuildVersionChecks;
import dagger.internal.Factory;
import javax.inject.Provider;
import manager.BatterySettingsManager;
import messaging.Messenger;
import power.WakeUpModule;
import storage.TrackerStorage;

/**
 * Counts steps.
 */
public final class StepTrackerFactory implements Factory<StepTracker> {
    private final Provider<SensorManager> sensorManager;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<WakeUpModule> trackingPolicy;
    private final Provider<BatterySettingsManager> batterySettingsManager;
    private final Provider<BuildVersionChecks> buildVersion;
    private final Provider<DispatcherProvider> dispatcherProvider;

    public StepTrackerFactory(Provider<SensorManager> sensorManager, Provider<TrackerStorage> trackerStorage, Provider<WakeUpModule> trackingPolicy, Provider<BatterySettingsManager> batterySettingsManager, Provider<BuildVersionChecks> buildVersion, Provider<DispatcherProvider> dispatcherProvider) {
        this.sensorManager = sensorManager;
        this.trackerStorage = trackerStorage;
        this.trackingPolicy = trackingPolicy;
        this.batterySettingsManager = batterySettingsManager;
        this.buildVersion = buildVersion;
        this.dispatcherProvider = dispatcherProvider;
    }

    @Override
    public StepTracker get() {
        // The cast succeeds only when the DispatcherProvider provider supplies a Messenger. Any
        // other DispatcherProvider subclass makes get throw ClassCastException.
        return new StepTracker(sensorManager.get(), trackerStorage.get(), (Messenger) dispatcherProvider.get());
    }

    public static StepTrackerFactory create(Provider<SensorManager> sensorManager, Provider<TrackerStorage> trackerStorage, Provider<WakeUpModule> trackingPolicy, Provider<BatterySettingsManager> batterySettingsManager, Provider<BuildVersionChecks> buildVersion, Provider<DispatcherProvider> dispatcherProvider) {
        return new StepTrackerFactory(sensorManager, trackerStorage, trackingPolicy, batterySettingsManager, buildVersion, dispatcherProvider);
    }
}
