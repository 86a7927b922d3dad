package settings

import android.app.Application
import android.app.Notification
import android.content.Context

/**
 * The tracker's settings, kept in the app's private shared preferences.
 */
open class SettingsManager(application: Application) {

    private val preferences = application.getSharedPreferences("solvaren_settings", Context.MODE_PRIVATE)

    /**
     * While set, uploads go ahead without waiting for a connection.
     */
    fun isForceUpload(): Boolean = preferences.getBoolean("force_upload", false)

    /**
     * The notification the foreground service starts with, once the app has handed it over.
     */
    open fun currentNotification(): Notification? = null
}
