/*
 * Lets a caller move a service into and out of the foreground.
 */
package service

import android.app.Notification

interface ForegroundNotifier {
    fun startForegroundCompat(notification: Notification)

    fun stopForegroundCompat()
}
