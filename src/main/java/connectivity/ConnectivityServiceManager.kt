/*
 * Reports whether the device's active network is connected; having no active network counts as not
 * connected.
 */
package connectivity

import android.net.ConnectivityManager

open class ConnectivityServiceManager(private val connectivityManager: ConnectivityManager) {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
