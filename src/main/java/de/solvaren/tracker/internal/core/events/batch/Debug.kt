/*
 * Carries a free-text debug note as a batch event. Only the timestamp, topic and comment are
 * serialized, under the type name "Debug".
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("Debug")
public data class Debug(
    @SerialName("tracked_at_ms")
    override val trackedAtMs: Long,
    public val topic: String,
    public val comment: String,
) : BatchEvent {
    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.Debug

    /**
     * Mirrors the two text fields as a plain map and leaves the timestamp out.
     */
    @Transient
    override val properties: Map<String, Any> = mapOf("topic" to this.topic, "comment" to this.comment)
}
