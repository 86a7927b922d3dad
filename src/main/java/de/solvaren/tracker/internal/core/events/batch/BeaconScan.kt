/*
 * Wraps the beacons seen in one scan as polymorphic batch events, so each element is serialized
 * with its own concrete type. values flattens them into one comma-separated string built from each
 * element's toString. Arrays in a data class compare by reference, so equals and hashCode are
 * written out by hand to compare element by element.
 */
package de.solvaren.tracker.internal.core.events.batch

import android.text.TextUtils
import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class BeaconScan(
    @SerialName("tracked_at_ms")
    override val trackedAtMs: Long,

    private val beacons: Array<@Polymorphic BatchEvent>
) : BatchEvent {
    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.BeaconScan

    /**
     * Built once from the array as it is at construction.
     */
    @Transient
    override val values = mapOf("beacons" to TextUtils.join(", ", beacons))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BeaconScan

        if (trackedAtMs != other.trackedAtMs) return false
        // contentEquals checks length and each element in order, so two scans holding the same
        // beacons in a different order are not equal.
        if (!beacons.contentEquals(other.beacons)) return false
        if (type != other.type) return false
        if (values != other.values) return false

        return true
    }

    /**
     * Uses the same fields as equals, with contentHashCode for the array, so equal scans give
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = trackedAtMs.hashCode()
        result = 31 * result + beacons.contentHashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + values.hashCode()
        return result
    }
}
