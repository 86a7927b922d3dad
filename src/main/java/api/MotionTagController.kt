/*
 * Sits between the app's public calls and the tracker's parts. initialize() must run first: it
 * stores the notification in the builder and the upload conditions, keeps the callback, subscribes
 * this object to the event sink and then resumes tracking that was on. start() and stop() go
 * through StateController, whose session machine keeps the on/off state, and clearData() stops
 * tracking before wiping stored events.
 */
package api

import android.app.Notification
import app.dispatch.DispatcherProvider
import app.tracking.lifecycle.StateController
import bus.TransmissionEventMessage
import database.TrackerDatabase
import de.solvaren.tracker.Event
import de.solvaren.tracker.SolvaRen
import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import events.EventSink
import identity.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notification.NotificationBuilder
import org.greenrobot.eventbus.Subscribe
import upload.UploadConditions

/**
 * What SolvaRen's public calls do: it keeps the token, the notification and the callback, turns
 * tracking on and off, and hands every tracker event on the sink to the app's callback.
 */
class MotionTagController(
    private val notificationBuilder: NotificationBuilder,
    private val stateController: StateController,
    private val database: TrackerDatabase,
    private val eventSink: EventSink,
    private val apiClient: AuthManager,
    private val dispatcherProvider: DispatcherProvider,
    private val uploadConditions: UploadConditions
) : TaskExecutor {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; coroutines start on the
     * main context, so clearData's callback runs there.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.getMainContext())
    /**
     * Null until initialize(), so events arriving earlier are dropped.
     */
    private var callback: SolvaRen.Callback? = null

    fun initialize(notification: Notification, callback: SolvaRen.Callback) {
        notificationBuilder.notification = notification
        uploadConditions.notification = notification
        this.callback = callback
        eventSink.register(this)
        stateController.resume()
    }

    fun setWifiOnlyDataTransfer(wifiOnly: Boolean) {
        uploadConditions.setWifiOnlyDataTransfer(wifiOnly)
    }

    fun isWifiOnlyDataTransfer(): Boolean = uploadConditions.isWifiOnlyDataTransfer()

    fun setUserToken(userToken: String?) = apiClient.setToken(userToken)

    fun getUserToken(): String? = apiClient.getToken()

    /** Tracking needs a user token; without one this does nothing. */
    fun start() {
        // A null or empty token returns without enabling anything or reporting why.
        if (getUserToken().isNullOrEmpty()) return
        stateController.enableTracking()
    }

    fun stop() {
        // FORCE leaves StateController's autoStopReason null, so StatusManager.check() will not
        // turn tracking back on.
        stateController.disableTracking(ToggleTracking.Reason.FORCE)
    }

    fun isTrackingActive(): Boolean = stateController.isTrackingActive()

    fun clearData(callback: () -> Unit) {
        stop()
        scope.launch {
            // Clearing runs on the IO context; if it throws, the callback is not called.
            withContext(dispatcherProvider.getIoContext()) { database.clearEvents() }
            callback()
        }
    }

    /** The id of this device's tracking session. */
    override fun getTaskId(): String = apiClient.createUserAgent().sessionId

    @Subscribe
    fun onEvent(event: Event) {
        callback?.onEvent(event)
    }

    @Subscribe
    fun onTransmissionEvent(message: TransmissionEventMessage) {
        callback?.onEvent(message.event)
    }
}
