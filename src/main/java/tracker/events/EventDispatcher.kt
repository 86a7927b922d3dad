/*
 * Gates tracking events behind an enable flag that starts false, sends single events to the
 * messenger, and stores their mapped entities through the repository in coroutines launched on the
 * main context.
 */
package tracker.events

import app.dispatch.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import repository.EventRepository
import tracker.mapping.toEntity
import messaging.Messenger
import events.BatchEvent
import json.JsonConverter

open class EventDispatcher(
  private val eventRepository: EventRepository,
  private val jsonConverter: JsonConverter,
  private val messenger: Messenger,
  contextProvider: DispatcherProvider
) {

  /**
   * SupervisorJob stops one failed insert from cancelling the scope and every later launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + contextProvider.getMainContext())

  private var isEnabled = false

  fun disable() {
    isEnabled = false
  }

  fun enable() {
    isEnabled = true
  }

  // Events are only dispatched while the dispatcher is enabled.
  fun sendEvent(event: BatchEvent) {
    if (!isEnabled) {
      return
    }

    messenger.send(event = event)

    val entity = event.toEntity(jsonConverter)

    scope.launch { eventRepository.insertEvent(event = entity) }
  }

  fun sendEvents(events: List<BatchEvent>) {
    if (!isEnabled || events.isEmpty()) {
      return
    }

    // Batches skip the messenger and are only stored, and an empty list returns before any
    // mapping.
    val entities = events.map { it.toEntity(jsonConverter) }

    scope.launch { eventRepository.insertEvents(events = entities) }
  }
}
