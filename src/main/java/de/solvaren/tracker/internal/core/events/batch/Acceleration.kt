/*
 * Holds one acceleration sample, serialized only as tracked_at_ms and magnitude; type and
 * properties are Transient and fixed from the constructor values.
 */
package de.solvaren.tracker.internal.core.events.batch

import events.BatchEvent
import de.solvaren.tracker.internal.core.events.BaseEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Acceleration(
        @SerialName("tracked_at_ms")
        override val trackedAtMs: Long,
        private val magnitude: Float,
) : BatchEvent {

    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.Acceleration

    /**
     * Exposes magnitude under the key "magnitude".
     */
    @Transient
    override val properties: Map<String, Any> = mapOf(
            "magnitude" to magnitude,
    )
}
