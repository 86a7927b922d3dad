package events

import bus.EventBus2
import org.greenrobot.eventbus.EventBus

/**
 * The tracker's bus on the component's event channel.
 */
class EventSink(eventChannel: EventBus) : EventBus2(eventChannel)
