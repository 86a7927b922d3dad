/*
 * Answers two power questions from PowerManager, read anew on each call: whether battery saver is
 * on, and whether this app's package is exempt from battery optimizations.
 */
package manager

import android.app.Application
import android.os.PowerManager

class BatterySettingsManager(private val application: Application, private val powerManager: PowerManager) {

    fun isPowerSaveMode(): Boolean = powerManager.isPowerSaveMode

    fun isIgnoringBatteryOptimizations(): Boolean = powerManager.isIgnoringBatteryOptimizations(application.packageName)
}
