/*
 * Holds one location fix as a batch event that also serves as a GeoPosition, serialized by
 * kotlinx.serialization under the "Waypoint" type name. The init block throws
 * IllegalStateException for a negative accuracy or for coordinates that CoordinateChecks rejects.
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import geo.GeoPosition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import validation.CoordinateChecks

@Serializable
@SerialName("Waypoint")
internal data class Waypoint(
    @SerialName("tracked_at_ms") override val trackedAtMs: Long,
    override val latitude: Double,
    override val longitude: Double,
    val accuracy: Float,
    val speed: Float? = null,
    val altitude: Double? = null,
    val bearing: Float? = null,
    val provider: String,
) : BatchEvent, GeoPosition {

    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.Waypoint

    /**
     * Only position and accuracy go into this map; speed, altitude, bearing and provider are left
     * out, and the map itself is not serialized.
     */
    @Transient
    override val properties: Map<String, Any> = mapOf(
        "lat" to latitude,
        "lon" to longitude,
        "acc" to accuracy,
    )

    init {
        check(accuracy >= 0f) { "Invalid Waypoint.accuracy: $accuracy"}
        check(CoordinateChecks.isValidLatitude(latitude)) { "Invalid Waypoint.latitude: $latitude"}
        check(CoordinateChecks.isValidLongitude(longitude)) { "Invalid Waypoint.longitude: $longitude"}
    }
}
