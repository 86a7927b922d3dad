/*
 * Each trigger calls record(), which takes one timestamp and passes the event processor a Battery
 * event, when a battery broadcast is available, and then an SDKSettings event. Power save and
 * battery optimization changes also post an event with the new flag on the event sink after
 * recording.
 */
package battery

import android.app.Application
import android.content.IntentFilter
import de.solvaren.tracker.BatteryOptimizationsChangedEvent
import de.solvaren.tracker.PowerSaveModeChangedEvent
import events.EventSink
import manager.BatterySettingsManager
import processing.EventProcessor
import time.TimeController

/**
 * Records the battery and the tracker's settings when tracking starts and when the power save
 * mode or the battery optimizations change; the changes also go to the app.
 */
class BatterySettingsTracker(
    private val application: Application,
    private val eventSink: EventSink,
    private val eventProcessor: EventProcessor,
    private val batterySettingsManager: BatterySettingsManager,
    private val batteryChecker: BatteryChecker,
    private val timeController: TimeController,
    private val batteryIntentFilter: IntentFilter
) {
    fun start() {
        record()
    }

    /**
     * Nothing to release: record() registers no receiver.
     */
    fun stop() {}

    fun onPowerSaveModeChanged() {
        record()
        eventSink.post(PowerSaveModeChangedEvent(batterySettingsManager.isPowerSaveMode()))
    }

    fun onBatteryOptimizationsChanged() {
        record()
        eventSink.post(BatteryOptimizationsChangedEvent(batterySettingsManager.isIgnoringBatteryOptimizations()))
    }

    private fun record() {
        val currentTimeMs = timeController.currentTimeMs()
        // With a null receiver, registerReceiver returns the current sticky broadcast matching the
        // filter, or null, in which case no Battery event is stored.
        application.registerReceiver(null, batteryIntentFilter)?.let {
            eventProcessor.process(batteryChecker.createBattery(currentTimeMs, it))
        }
        eventProcessor.process(batteryChecker.createDeviceSettings(currentTimeMs))
    }
}
