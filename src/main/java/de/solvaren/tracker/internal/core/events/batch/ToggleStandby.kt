/*
 * Records standby being switched on or off, with its reason; only the timestamp, state and reason
 * are serialized, while the transient type and payload are left out.
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ToggleStandby(
    @SerialName("tracked_at_ms") override val trackedAtMs: Long,
    @SerialName("toggle_standby_state") val state: Boolean,
    @SerialName("toggle_standby_reason") val reason: Reason,
) : BatchEvent {
    @Serializable
    enum class Reason {
        ACTIVITY_TRANSITION,
        BEACON_SCAN,
        CLUSTER,
        GEOFENCE,
        STEPS,
        RESTART,
    }

    @Transient
    override val type = BaseEvent.Type.ToggleStandby

    /**
     * The payload stores the reason's enum name, so renaming a Reason constant changes the
     * reported string.
     */
    @Transient
    override val payload = mapOf("state" to state, "reason" to reason.name)
}
