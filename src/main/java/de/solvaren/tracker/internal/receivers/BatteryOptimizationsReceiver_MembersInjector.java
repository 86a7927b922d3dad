/*
 * Static helpers that set each injected field of a BatteryOptimizationsReceiver through its
 * property setter.
 */
package de.solvaren.tracker.internal.receivers;

import battery.BatterySettingsTracker;
import debug.Debugger;
import manager.BatterySettingsManager;

/**
 * Fills the battery optimizations receiver.
 */
public final class BatteryOptimizationsReceiver_MembersInjector {
    /**
     * Private, so the class holds only its static helpers and cannot be instantiated.
     */
    private BatteryOptimizationsReceiver_MembersInjector() {
    }

    /**
     * Each helper replaces the receiver's current value for the field it sets.
     */
    public static void injectBatterySettingsTracker(BatteryOptimizationsReceiver instance, BatterySettingsTracker value) {
        instance.setBatterySettingsTracker(value);
    }

    public static void injectBatterySettingsManager(BatteryOptimizationsReceiver instance, BatterySettingsManager value) {
        instance.setBatterySettingsManager(value);
    }

    public static void injectDebugger(BatteryOptimizationsReceiver instance, Debugger value) {
        instance.setDebugger(value);
    }
}
