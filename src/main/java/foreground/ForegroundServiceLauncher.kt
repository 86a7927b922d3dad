/*
 * Pairs a start request with a binding. launch stores the notification, starts the service and
 * binds once; the connection callback then puts the bound service in the foreground when the
 * binder arrives. The notification and the notifier are shared by launch, stop and the callback,
 * and stop undoes both the start and the binding.
 */
package foreground

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import events.EventLogger
import service.ForegroundNotifier
import service.ServiceBinder

/**
 * Starts the tracker's foreground service, binds to it and puts it in the foreground with the
 * app's notification; stop takes it down again.
 */
class ForegroundServiceLauncher(
    private val application: Application,
    private val debugger: EventLogger,
    private val serviceIntent: Intent
) {
    /**
     * Kept so that the connection callback, which fires later, has a notification to start the
     * foreground with.
     */
    private var notification: Notification? = null
    private var notifier: ForegroundNotifier? = null
    /**
     * True only while a bindService call has succeeded and stop has not yet unbound.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type is ignored and leaves notifier null.
            val service = (binder as? ServiceBinder)?.getService() ?: return
            notifier = service
            notification?.let(service::startForegroundCompat)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            notifier = null
        }
    }

    fun launch(notification: Notification?) {
        if (notification == null) {
            debugger.log(EventLogger.EventTopic.FOREGROUND_SERVICE, "No notification to start the service with")
            return
        }
        this.notification = notification
        ContextCompat.startForegroundService(application, serviceIntent)
        if (!bound) {
            // bindService returns false when it can't bind, which leaves bound false so the next
            // launch tries again.
            bound = application.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun stop() {
        notifier?.stopForegroundCompat()
        notifier = null
        // Unbinding a connection that isn't bound throws IllegalArgumentException, so the flag is
        // checked first.
        if (bound) {
            application.unbindService(connection)
            bound = false
        }
        application.stopService(serviceIntent)
    }
}
