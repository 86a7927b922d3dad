/*
 * Serializable batch of JSON events with id, sequence number and millisecond time; events keeps
 * its Kotlin name as key.
 */
package de.solvaren.tracker.internal.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class EventBatch(
    @SerialName("id")
    val id: String,
    @SerialName("sequential_id")
    val sequentialId: Long,
    @SerialName("time_ms")
    val timeMs: Long,
    val events: List<JsonElement>,
)
