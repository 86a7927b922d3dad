/*
 * Android service that moves itself into the foreground with a caller-supplied notification, and
 * back out again, through ForegroundNotifier. Callers bind to it and reach that interface through
 * LocalBinder.getService(). Its notification id, clock and work scheduler arrive by field
 * injection in onCreate. If Android 12 or later refuses the foreground start, the failure is
 * passed on to OnDemandServiceStartWorkManager.enqueue().
 */
package de.solvaren.tracker.internal.services.state

import work.OnDemandServiceStartWorkManager

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import javax.inject.Inject

import notification.NotificationServiceManager
import service.ForegroundNotifier
import service.ServiceBinder
import time.TimeController
import injections.AppComponentProvider

class StateForegroundService : Service(), ForegroundNotifier {

  @Inject
  lateinit var notificationServiceManager: NotificationServiceManager

  @Inject
  lateinit var timeController: TimeController

  private fun getNotificationId() = notificationServiceManager.getNotificationId()
  private fun getCurrentTimeMs() = timeController.currentTimeMs()

  override fun startForegroundCompat(notification: Notification) {
    try {
      // Stamps the notification with the injected clock's current time before it is posted.
      notification.`when` = getCurrentTimeMs()
      startForeground(getNotificationId(), notification)
    } catch (e: Exception) {
      // The class is matched by simple name, with the SDK guard, since that exception type exists
      // only from Android 12. Any other exception is caught and logged here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e.javaClass.simpleName == "ForegroundServiceStartNotAllowedException") {
        Log.e("ServiceError", "Failed to start foreground service: ${e.message}")
        onDemandServiceStartWorkManager.enqueue()
      } else {
        Log.e("ServiceError", "Failed to start foreground service", e)
      }
    }
  }

  @Inject
  lateinit var onDemandServiceStartWorkManager: OnDemandServiceStartWorkManager


  inner class LocalBinder : Binder(), ServiceBinder {
    override fun getService(): ForegroundNotifier = this@StateForegroundService
  }

  override fun onBind(intent: Intent): IBinder {
    return binder
  }

  private val binder = LocalBinder()

  override fun onCreate() {
    super.onCreate()
    // Fills the lateinit fields that startForegroundCompat reads.
    AppComponentProvider.getTrackerComponent().inject(this)
  }

  override fun stopForegroundCompat() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      stopForeground(STOP_FOREGROUND_REMOVE)
    }
    else {
      @Suppress("DEPRECATION")
      stopForeground(true)
    }
  }


  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Start intents are ignored, and the system does not restart the service after it is killed.
    return START_NOT_STICKY
  }

}
