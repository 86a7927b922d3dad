/*
 * Describes a batch event recording that tracking was switched on or off and for which reason,
 * serialized by kotlinx.serialization under the "ToggleTracking" type name with snake_case keys.
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("ToggleTracking")
internal data class ToggleTracking(
    @SerialName("tracked_at_ms") override val trackedAtMs: Long,
    @SerialName("toggle_tracking_state") val state: Boolean,
    @SerialName("toggle_tracking_reason") val reason: Reason,
) : BatchEvent {

    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.ToggleTracking

    /**
     * Not serialized; rebuilt on construction, with reason stored by enum name, for example
     * "PERMISSION".
     */
    @Transient
    override val properties: Map<String, Any> = mapOf(
        "state" to state,
        "reason" to reason.name,
    )

    enum class Reason {
        FORCE, LOCATION_SERVICE, PERMISSION, UNKNOWN
    }

}
