package messaging

import app.dispatch.DispatcherProvider
import org.greenrobot.eventbus.EventBus

/**
 * Hands the tracker's status messages (recorded events, transmission status, work traces) to the
 * tracker's event bus.
 */
class Messenger(private val eventBus: EventBus) : DispatcherProvider() {

    fun send(event: Any) {
        eventBus.post(event)
    }
}
