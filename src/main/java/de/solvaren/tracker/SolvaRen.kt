package de.solvaren.tracker

import android.app.Application
import android.app.Notification
import de.solvaren.tracker.internal.SolvaRenImpl

/**
 * The tracker's public entry point. initialize must run first; the other calls wait for it.
 */
abstract class SolvaRen {

    /**
     * Receives every event the tracker reports to the app.
     */
    interface Callback {
        fun onEvent(event: Event)
    }

    abstract fun initialize(application: Application, notification: Notification, callback: Callback)

    abstract fun setWifiOnlyDataTransfer(wifiOnly: Boolean)

    abstract fun setUserToken(userToken: String?)

    abstract fun getUserToken(): String?

    abstract fun start()

    abstract fun stop()

    abstract fun isTrackingActive(): Boolean

    /**
     * Stops tracking, deletes every stored event and calls back once that is done.
     */
    abstract fun clearData(callback: () -> Unit)

    companion object {
        @JvmStatic
        fun getInstance(): SolvaRen = SolvaRenImpl.instance
    }
}
