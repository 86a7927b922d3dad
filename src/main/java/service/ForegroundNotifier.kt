package service

import android.app.Notification

interface ForegroundNotifier {
    fun startForeground2(notification: Notification)

    fun stopForegroundCompat()
}
