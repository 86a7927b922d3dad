package notification

import android.app.Notification

/**
 * Holds the notification that the foreground service shows while tracking.
 */
class NotificationBuilder {
    var notification: Notification? = null

    fun getNotificationId(): Int = NOTIFICATION_ID

    private companion object {
        const val NOTIFICATION_ID = 0x534f
    }
}
