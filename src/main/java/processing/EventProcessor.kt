package processing

import app.dispatch.DispatcherProvider
import events.BatchEvent
import json.JsonConverter
import messaging.Messenger
import repository.EventRepository
import tracker.events.EventDispatcher

/**
 * Records the trackers' events into the event repository; it is that repository for its callers
 * too.
 */
class EventProcessor(
    eventRepository: EventRepository,
    jsonConverter: JsonConverter,
    messenger: Messenger,
    contextProvider: DispatcherProvider
) : EventDispatcher(eventRepository, jsonConverter, messenger, contextProvider), EventRepository by eventRepository {

    fun process(event: BatchEvent) = sendEvent(event)
}
