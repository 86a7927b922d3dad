/*
 * Static helpers that set each injected field of a LocationServiceReceiver through its property
 * setter.
 */
package de.solvaren.tracker.internal.receivers;

import app.location.StatusManager;
import battery.BatterySettingsTracker;
import debug.Debugger;
import manager.BatterySettingsManager;

/**
 * Fills the location service receiver.
 */
public final class LocationServiceReceiver_MembersInjector {
    /**
     * Private, so the class holds only its static helpers and cannot be instantiated.
     */
    private LocationServiceReceiver_MembersInjector() {
    }

    /**
     * Each helper replaces the receiver's current value for the field it sets; the receiver's own
     * onReceive also sets all four fields from the component.
     */
    public static void injectStatusManager(LocationServiceReceiver instance, StatusManager value) {
        instance.setStatusManager(value);
    }

    public static void injectBatterySettingsTracker(LocationServiceReceiver instance, BatterySettingsTracker value) {
        instance.setBatterySettingsTracker(value);
    }

    public static void injectBatterySettingsManager(LocationServiceReceiver instance, BatterySettingsManager value) {
        instance.setBatterySettingsManager(value);
    }

    public static void injectDebugger(LocationServiceReceiver instance, Debugger value) {
        instance.setDebugger(value);
    }
}
