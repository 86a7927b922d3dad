/*
 * Turns a topic and a free-text comment into a Debug event stamped with timeController.now(), then
 * hands it to EventDispatcher. Each call sends exactly one event.
 */
package events

import de.solvaren.tracker.internal.core.events.batch.Debug
import time.TimeController
import tracker.events.EventDispatcher

open class EventLogger(private val eventProcessor: EventDispatcher, private val timeController: TimeController) {

    fun log(topic: EventTopic, comment: String) {
        val millis = timeController.now()
        // The topic travels as its enum name string, so renaming a constant changes the value
        // recorded in events.
        val event = Debug(millis, topic.name, comment)

        eventProcessor.sendEvent(event)
    }

    enum class EventTopic {
        GEOFENCE,
        STATE,
        TRANSMISSION,
        BROADCAST,
        BATTERY,
        KILLING,
        FOREGROUND_SERVICE,
        LOCATION,
        BEACON,
    }
}
