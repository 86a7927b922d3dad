/*
 * A batch event recording one geofence transition. It is serialized under the name
 * GeofenceTrigger, with snake_case keys for the time and the zone.
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("GeofenceTrigger")
data class GeofenceTrigger(
    @SerialName("tracked_at_ms") override val trackedAtMs: Long,
    @SerialName("zone_id") val zoneId: String,
    val reason: Reason,
    val latitude: Double,
    val longitude: Double,
) : BatchEvent {
    /**
     * Transient, so type and properties are left out of the serialized form and rebuilt from the
     * constructor values.
     */
    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.GeofenceTrigger

    /**
     * For example, zone "A" with reason EXIT gives zone=A and reason=EXIT.
     */
    @Transient
    override val properties: Map<String, Any> = mapOf("zone" to zoneId, "reason" to reason.name)

    @Serializable
    enum class Reason {
        ENTER, DWELL, EXIT
    }
}
