package repository

import tracker.persistence.entity.EventEntity

interface EventRepository {
    suspend fun insertEvents(events: List<EventEntity>)

    suspend fun insertEvent(event: EventEntity)

    suspend fun deleteEvents(events: List<EventEntity>)

    suspend fun deleteEventsBefore(timestamp: Long, limit: Int)

    /**
     * At most limit events tracked before createdBefore, oldest first.
     */
    suspend fun loadEvents(createdBefore: Long, limit: Int): List<EventEntity>
}
