/*
 * Passes its ConnectivityManager to the ConnectivityServiceManager base and adds status, which
 * maps the active network's transports to a recorded Connectivity.Status.
 */
package manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import connectivity.ConnectivityServiceManager
import de.solvaren.tracker.internal.core.events.batch.Connectivity

/**
 * The device's connection, as upload condition and as recorded status.
 */
class ConnectivityChecker(private val connectivityManager: ConnectivityManager) : ConnectivityServiceManager(connectivityManager) {

    fun status(): Connectivity.Status {
        // Null capabilities for the active network give DISCONNECTED. Wi-Fi is tested before
        // cellular, so a network with both transports reports WIFI, and any other transport gives
        // OTHER.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return Connectivity.Status.DISCONNECTED
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Connectivity.Status.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Connectivity.Status.MOBILE
            else -> Connectivity.Status.OTHER
        }
    }
}
