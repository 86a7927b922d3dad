package events

import bus.TrackerBus
import org.greenrobot.eventbus.EventBus

/**
 * The tracker's bus on the component's event channel.
 */
class EventSink(eventChannel: EventBus) : TrackerBus(eventChannel)
