package bus

import org.greenrobot.eventbus.EventBus

/**
 * The tracker's own bus for its internal messages, kept apart from the app's default EventBus.
 */
open class TrackerBus(private val eventBus: EventBus) {

    fun post(message: Any) {
        eventBus.post(message)
    }

    fun register(subscriber: Any) {
        eventBus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        eventBus.unregister(subscriber)
    }
}
