/*
 * Room access to the events table. The two cutoff queries both take the oldest rows first.
 */
package tracker.persistence.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import tracker.persistence.entity.EventEntity

@Dao
interface EventDao {
    @Insert
    suspend fun insertEvents(events: List<EventEntity>)

    @Insert
    suspend fun insertEvent(event: EventEntity)

    @Delete
    suspend fun deleteEvents(events: List<EventEntity>)

    /**
     * Uses the same ordering as loadEvents, by timestamp then id. So loadEvents(T, 100) followed
     * by deleteEventsBefore(T, 100) drops exactly the loaded rows, as long as no row older than T
     * arrived in between.
     */
    @Query("DELETE FROM events WHERE id IN (SELECT id FROM events WHERE timestamp < :timestamp ORDER BY timestamp, id LIMIT :limit)")
    suspend fun deleteEventsBefore(timestamp: Long, limit: Int)

    @Query("SELECT * FROM events WHERE timestamp < :createdBefore ORDER BY timestamp, id LIMIT :limit")
    suspend fun loadEvents(createdBefore: Long, limit: Int): List<EventEntity>

    @Query("DELETE FROM events")
    suspend fun deleteAll()
}
