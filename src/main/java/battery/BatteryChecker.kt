/*
 * Turns a battery broadcast's extras into a Battery event, and the wifi-only flag into an
 * SDKSettings event, both stamped with the given time.
 */
package battery

import android.content.Intent
import android.os.BatteryManager
import api.MotionTagController
import de.solvaren.tracker.internal.core.events.batch.Battery
import de.solvaren.tracker.internal.core.events.batch.SDKSettings
import javax.inject.Provider

/**
 * Reads the battery state from a battery intent, and the tracker's settings, into events.
 */
class BatteryChecker(private val solvaRenController: Provider<MotionTagController>) {

    fun createBattery(currentTimeMs: Long, batteryStatus: Intent): Battery {
        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Missing extras read -1, giving 0; level 57 on scale 100 gives 0.57.
        val status = if (level >= 0 && scale > 0) level / scale.toFloat() else 0f
        val chargeType = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> Battery.ChargeType.AC
            BatteryManager.BATTERY_PLUGGED_USB -> Battery.ChargeType.USB
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> Battery.ChargeType.WIRELESS
            else -> Battery.ChargeType.NONE
        }
        // The extra is in tenths of a degree Celsius; integer division truncates, so 365 becomes
        // 36.
        val temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10
        // plugged != 0 sets the flag for any nonzero source, including ones the when maps to NONE;
        // the fraction is clamped to 0..1.
        return Battery(currentTimeMs, status.coerceIn(0f, 1f), plugged != 0, chargeType, temperature)
    }

    fun createDeviceSettings(currentTimeMs: Long): SDKSettings =
        SDKSettings(currentTimeMs, solvaRenController.get().isWifiOnlyDataTransfer())
}
