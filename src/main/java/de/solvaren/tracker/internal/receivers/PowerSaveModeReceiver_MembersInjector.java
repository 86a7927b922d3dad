/*
 * Static helpers that set each injected field of a PowerSaveModeReceiver through its property
 * setter.
 */
package de.solvaren.tracker.internal.receivers;

import battery.BatterySettingsTracker;
import debug.Debugger;
import manager.BatterySettingsManager;

/**
 * Fills the power save mode receiver.
 */
public final class PowerSaveModeReceiver_MembersInjector {
    /**
     * Private, so the class holds only its static helpers and cannot be instantiated.
     */
    private PowerSaveModeReceiver_MembersInjector() {
    }

    /**
     * Each helper replaces the receiver's current value for the field it sets.
     */
    public static void injectBatterySettingsTracker(PowerSaveModeReceiver instance, BatterySettingsTracker value) {
        instance.setBatterySettingsTracker(value);
    }

    public static void injectBatterySettingsManager(PowerSaveModeReceiver instance, BatterySettingsManager value) {
        instance.setBatterySettingsManager(value);
    }

    public static void injectDebugger(PowerSaveModeReceiver instance, Debugger value) {
        instance.setDebugger(value);
    }
}
