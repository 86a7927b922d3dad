/*
 * Handles device idle mode broadcasts. It logs whether the app ignores battery optimizations and
 * tells the battery settings tracker to check again. Its fields are filled from the app component
 * on each broadcast, so the component must already be set when one arrives.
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

class BatteryOptimizationsReceiver : BroadcastReceiver() {

    @Inject
    lateinit var batterySettingsTracker: BatterySettingsTracker

    @Inject
    lateinit var batterySettingsManager: BatterySettingsManager

    @Inject
    lateinit var debugger: EventLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns before injection.
        if (intent?.action != PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) return
        AppComponentProvider.component().inject(this)
        // The logged value is read from the battery settings manager at the time of receipt.
        debugger.log(EventLogger.EventTopic.BATTERY,
            "Ignoring battery optimizations: ${batterySettingsManager.isIgnoringBatteryOptimizations()}")
        batterySettingsTracker.onBatteryOptimizationsChanged()
    }
}
