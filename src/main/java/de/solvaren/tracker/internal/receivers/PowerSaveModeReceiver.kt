/*
 * Handles power save mode broadcasts. It logs whether power save mode is on and tells the battery
 * settings tracker about the change. Its fields are filled from the app component on each
 * broadcast, so the component must already be set.
 */
package de.solvaren.tracker.internal.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import battery.BatterySettingsTracker
import di.AppComponentProvider
import events.EventLogger
import javax.inject.Inject
import manager.BatterySettingsManager

class PowerSaveModeReceiver : BroadcastReceiver() {

    @Inject
    lateinit var batterySettingsTracker: BatterySettingsTracker

    @Inject
    lateinit var batterySettingsManager: BatterySettingsManager

    @Inject
    lateinit var debugger: EventLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns before injection.
        if (intent?.action != PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) return
        AppComponentProvider.component().inject(this)
        // The mode is read from the battery settings manager when the broadcast is received.
        debugger.log(EventLogger.EventTopic.BATTERY, "Power save mode: ${batterySettingsManager.isPowerSaveMode()}")
        batterySettingsTracker.onPowerSaveModeChanged()
    }
}
