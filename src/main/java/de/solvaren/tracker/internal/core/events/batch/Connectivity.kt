/*
 * Describes a network-status batch event. kotlinx.serialization writes only trackedAtMs, as
 * tracked_at_ms, and status, tagged with the type name "Connectivity".
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("Connectivity")
public data class Connectivity(
    @SerialName("tracked_at_ms") override val trackedAtMs: Long,
    public val status: Status,
) : BatchEvent {
    /**
     * Transient fields are skipped when encoding, and on decoding they are rebuilt from their
     * initializers.
     */
    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.Connectivity

    @Transient
    override val properties: Map<String, Any> = mapOf("status" to status)

    @Serializable
    public enum class Status {
        MOBILE, WIFI, DISCONNECTED, OTHER
    }
}
