/*
 * Uploads stored events to the tracker API in batches, one flush at a time under a mutex. Each
 * batch is loaded from the repository, stamped with the current session id and last sequence,
 * JSON-encoded, gzipped and sent with an auth header and user agent. A successful response deletes
 * the sent events and advances session and sequence. A failed one increments a shared failure
 * counter, and five failures or a missing connection stop the loop. Every outcome goes through
 * dispatchEvent, which publishes a status message and a bus message.
 */
package transmission

import bus.TrackerBus
import bus.TransmissionEventMessage
import connectivity.ConnectivityServiceManager
import de.solvaren.tracker.TransmissionEvent
import de.solvaren.tracker.internal.network.EventBatch
import tracker.persistence.entity.EventEntity
import events.EventLogger
import events.EventLogger.EventTopic
import identity.AuthManager
import identity.SessionIdGenerator
import json.JsonConverter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import messaging.Messenger
import okhttp3.RequestBody
import repository.EventRepository
import retrofit2.Response
import status.TransmissionStatus
import time.TimeController
import java.io.IOException

class BatchTransmitter(
    private val trackerApi: TrackerApi,
    private val eventsRepository: EventRepository,
    private val jsonConverter: JsonConverter,
    private val connectivityServiceManager: ConnectivityServiceManager,
    private val compressor: BatchCompressor,
    private val identifier: AuthManager,
    private val idGenerator: SessionIdGenerator,
    private val eventBus: TrackerBus,
    private val timeController: TimeController,
    private val messenger: Messenger,
    private val debugger: EventLogger
) {
    /**
     * Failures within the current flush. The counter is reset at each flush start and is not reset
     * on success.
     */
    private var failureCount: Int = 0
    private val uploadMutex = Mutex()
    /**
     * Copied from each flush call; while true, uploads proceed without a connection.
     */
    private var forceUpload = false

    private fun isRetryLimitReached(): Boolean = failureCount >= 5

    private fun isUploadBlocked(): Boolean = isRetryLimitReached() || isUploadDeferred()

    private fun reportMissingToken() {
        val timestamp = timeController.currentTimeMillis()
        dispatchEvent(
                TransmissionEvent.Error(
                        timestamp = timestamp,
                        errorCode = 401,
                        errorMessage = "Data transmission error: user token is null"
                )
        )
    }

    private fun reportHttpError(response: Response<*>) {
        dispatchEvent(
                TransmissionEvent.Error(
                        timestamp = response.raw().receivedResponseAtMillis,
                        errorCode = response.code(),
                        errorMessage = readErrorBody(response)
                )
        )
    }

    // Uploads are held back while the flag is not set and there is no connection.
    private fun isUploadDeferred(): Boolean = !forceUpload && !connectivityServiceManager.isConnected()

    /**
     * With batchSize given, one chunk is attempted. Otherwise chunks repeat, e.g. 45000 pending
     * events with maxBatchSize 20000 go as 20000, 20000 and 5000, then an empty load ends the
     * loop.
     */
    suspend fun flush(
        createdBefore: Long,
        forceUpload: Boolean,
        batchSize: Int? = null,
        maxBatchSize: Int = 20000
    ) {
        uploadMutex.withLock {
            if (maxBatchSize <= 0) throw IllegalStateException("Invalid batch size: $maxBatchSize")

            // Without this reset, failures from an earlier flush would block this one.
            this.failureCount = 0
            this.forceUpload = forceUpload

            if (batchSize != null) {
                uploadChunk(createdBefore, batchSize)
            } else {
                // Keep sending batches until nothing is left or uploading is blocked.
                while (true) {
                    val done = uploadChunk(createdBefore, maxBatchSize)
                    if (done) break
                }
            }
        }
    }

    private suspend fun uploadChunk(createdBefore: Long, maxBatchSize: Int): Boolean {
        val events = eventsRepository.loadEvents(createdBefore, maxBatchSize)

        // True tells flush to stop.
        if (isUploadBlocked() || events.isEmpty()) return true

        uploadEvents(events, createdBefore)
        return false
    }

    private suspend fun uploadEvents(events: List<EventEntity>, timestamp: Long) {
        val batchRequest = buildBatch(events, timestamp)
        // A null response means a missing token or an exception, and the failure is already
        // counted there.
        val response = postBatch(batchRequest) ?: return

        if (response.isSuccessful) {
            // The next batch is sent under a fresh session id and sequence.
            idGenerator.renewSessionId()
            idGenerator.nextSequence()
            // Events are removed only after the server accepted them.
            eventsRepository.deleteEvents(events)
            reportSuccess(response, events)
        } else {
            // Unsent events stay in the repository, so the loop loads and retries them until the
            // limit is reached.
            failureCount++
            reportHttpError(response)
        }
    }

    private suspend fun postBatch(batchRequest: EventBatch): Response<*>? {
        val userAgent = identifier.serializeUserAgent()
        val authHeader = identifier.getAuthHeader()

        if (authHeader == null) {
            // Jumping straight to the limit makes the next isUploadBlocked check end the loop.
            this.failureCount = 5
            reportMissingToken()
            return null
        }

        return try {
            val requestBody = encodeBatch(batchRequest)
            trackerApi.sendBatch(authHeader, userAgent, requestBody)
        } catch (exception: Exception) {
            // Encoding and network exceptions each count as one failure; only the exception class
            // name is logged.
            this.failureCount++
            debugger.log(EventTopic.TRANSMISSION, "Event batch transmission exception: ${exception.javaClass.canonicalName}")
            null
        }
    }

    /**
     * uploadChunk never sends an empty list, so first() and last() have elements.
     */
    private fun reportSuccess(response: Response<*>, events: List<EventEntity>) {
        dispatchEvent(
                TransmissionEvent.Success(
                        timestamp = response.raw().receivedResponseAtMillis,
                        processingStartTime = events.first().timestamp,
                        processingFinishTime = events.last().timestamp
                )
        )
    }

    private fun serializeEvents(events: List<EventEntity>): List<JsonElement> = events.map { event ->
        jsonConverter.convert(event.body())
    }

    private fun encodeBatch(batchRequest: EventBatch): RequestBody {
        val json = jsonConverter.json()
        val stringified = json.encodeToString(batchRequest)
        return compressor.toRequestBody(stringified)
    }

    /**
     * The timestamp is the createdBefore cutoff from flush, not the current time.
     */
    private fun buildBatch(events: List<EventEntity>, timestamp: Long): EventBatch {
        val sessionId = idGenerator.getSessionId()
        val sequenceId = idGenerator.getLastSequence()
        val serializedEvents = serializeEvents(events)

        return EventBatch(sessionId, sequenceId, timestamp, serializedEvents)
    }

    /**
     * Successes and errors both produce a status message and a bus message, while errors are also
     * logged.
     */
    private fun dispatchEvent(event: TransmissionEvent) {
        publishStatus(event.timestamp, event.isSuccess)

        if (event is TransmissionEvent.Error) {
            debugger.log(EventTopic.TRANSMISSION, formatError(event))
        }

        eventBus.post(TransmissionEventMessage(event))
    }

    private fun publishStatus(timestamp: Long, success: Boolean) {
        messenger.send(TransmissionStatus(timestamp, success))
    }

    private fun formatError(event: TransmissionEvent.Error): String {
        return "error_code: ${event.errorCode}, error_message: ${event.errorMessage}"
    }

    /**
     * An error body that is absent or fails to read yields an empty message.
     */
    private fun readErrorBody(response: Response<*>): String {
        return try {
            response.errorBody()?.string() ?: ""
        } catch (exception: IOException) {
            ""
        }
    }

    companion object
}
