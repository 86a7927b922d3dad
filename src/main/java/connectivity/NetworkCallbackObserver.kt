/*
 * A platform network callback that turns changes of the default network into timestamped
 * Connectivity events on the event sink. Its three fields are injected after construction and must
 * be set before the callback is registered, because each callback reads them.
 */
package connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import de.solvaren.tracker.internal.core.events.batch.Connectivity
import events.EventSink
import javax.inject.Inject
import manager.ConnectivityChecker
import time.TimeController

/**
 * Posts a Connectivity event on the tracker's sink whenever the default network changes.
 */
class NetworkCallbackObserver : ConnectivityManager.NetworkCallback() {

    @Inject
    lateinit var connectivityChecker: ConnectivityChecker

    @Inject
    lateinit var eventSink: EventSink

    @Inject
    lateinit var timeController: TimeController

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // On any capability change the status is read again from the checker, not derived from the
        // capabilities passed in.
        post(connectivityChecker.status())
    }

    override fun onLost(network: Network) {
        // A lost network is reported as disconnected without asking the checker.
        post(Connectivity.Status.DISCONNECTED)
    }

    private fun post(status: Connectivity.Status) {
        // The timestamp is taken from the time controller at the moment the callback fires.
        eventSink.post(Connectivity(timeController.currentTimeMs(), status))
    }
}
