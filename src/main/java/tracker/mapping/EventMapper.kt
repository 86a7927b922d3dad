/*
 * Maps an event to its database row, keeping the enum type name, the time and the whole event
 * encoded as JSON.
 */
package tracker.mapping

import kotlinx.serialization.encodeToString
import events.BatchEvent
import tracker.persistence.entity.EventEntity
import json.JsonConverter

internal fun BatchEvent.toEntity(jsonConverter: JsonConverter): EventEntity {
  return EventEntity(
    type = type.name,
    timestamp = time,
    data = jsonConverter.format().encodeToString(value = this)
  )
}
