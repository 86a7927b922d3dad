package upload

import android.app.Notification
import android.content.Context
import settings.SettingsManager
import storage.TrackerStorage

/**
 * When uploads may run, and the settings the foreground service starts with.
 */
class UploadConditions(trackerStorage: TrackerStorage) : SettingsManager(trackerStorage.application) {

    private val preferences = trackerStorage.application.getSharedPreferences("solvaren_settings", Context.MODE_PRIVATE)

    /** The notification the app handed to initialize. */
    var notification: Notification? = null

    fun isWifiOnlyDataTransfer(): Boolean = preferences.getBoolean("wifi_only", false)

    fun setWifiOnlyDataTransfer(wifiOnly: Boolean) {
        preferences.edit().putBoolean("wifi_only", wifiOnly).apply()
    }

    override fun currentNotification(): Notification? = notification
}
