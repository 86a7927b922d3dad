/*
 * Subscribes itself to the event sink and registers a NetworkCallbackObserver as the default
 * network callback. The observer posts Connectivity events to that sink, and onConnectivity passes
 * each one to the event processor. start and stop come in pairs and are guarded by the observer
 * field, so a repeated start or stop does nothing.
 */
package connectivity

import android.net.ConnectivityManager
import de.solvaren.tracker.internal.core.events.batch.Connectivity
import di.AppComponentProvider
import events.EventSink
import org.greenrobot.eventbus.Subscribe
import processing.EventProcessor

/**
 * Records each change of the device's connection.
 */
class ConnectivityTracker(
    private val eventProcessor: EventProcessor,
    private val connectivityManager: ConnectivityManager,
    private val eventSink: EventSink
) {
    private var observer: NetworkCallbackObserver? = null

    fun start() {
        // Without this guard a second start would register the tracker and another callback again.
        if (observer != null) return
        eventSink.register(this)
        observer = NetworkCallbackObserver().also {
            // The observer's lateinit fields are filled before registration, because the platform
            // may call the callback right after it is registered.
            AppComponentProvider.component().inject(it)
            connectivityManager.registerDefaultNetworkCallback(it)
        }
    }

    fun stop() {
        val current = observer ?: return
        // Cleared first so that a later start builds and registers a fresh observer.
        observer = null
        connectivityManager.unregisterNetworkCallback(current)
        eventSink.unregister(this)
    }

    @Subscribe
    fun onConnectivity(event: Connectivity) {
        eventProcessor.process(event)
    }
}
