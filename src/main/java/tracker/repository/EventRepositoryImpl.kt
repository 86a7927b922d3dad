/*
 * Implements the event repository by passing each call to the DAO held by the database provider.
 * Only the two insert methods switch to the IO context; deletes and loads run in whatever context
 * the caller uses.
 */
package tracker.repository

import app.dispatch.DispatcherProvider
import kotlinx.coroutines.withContext
import repository.EventRepository
import tracker.persistence.TrackerDatabaseProvider
import tracker.persistence.entity.EventEntity

internal class EventRepositoryImpl(
  private val trackerDatabase: TrackerDatabaseProvider,
  private val dispatcherProvider: DispatcherProvider
) : EventRepository {

  override suspend fun insertEvents(events: List<EventEntity>) =
    withContext(context = dispatcherProvider.getIoContext()) { trackerDatabase.eventDao.insertEvents(events) }

  override suspend fun insertEvent(event: EventEntity) =
    withContext(context = dispatcherProvider.getIoContext()) { trackerDatabase.eventDao.insertEvent(event) }

  override suspend fun deleteEvents(events: List<EventEntity>) = trackerDatabase.eventDao.deleteEvents(events)

  /**
   * The timestamp and limit pass through unchanged, so the DAO query decides how the limit bounds
   * the deletion.
   */
  override suspend fun deleteEventsBefore(timestamp: Long, limit: Int) =
    trackerDatabase.eventDao.deleteEventsBefore(timestamp = timestamp, limit = limit)

  override suspend fun loadEvents(createdBefore: Long, limit: Int) =
    trackerDatabase.eventDao.loadEvents(createdBefore = createdBefore, limit = limit)
}
