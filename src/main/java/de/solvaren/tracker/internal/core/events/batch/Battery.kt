/*
 * Holds one serializable battery sample in a batch: charge level as a fraction, charging flag,
 * charge source and temperature, written under snake_case JSON names. The event type and the
 * values map are transient, so they are derived again on each construction and never serialized.
 * Construction fails when the level lies outside 0..1.
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Battery(
    @SerialName("tracked_at_ms")
    override val trackedAtMs: Long,
    @SerialName("battery_status")
    private val status: Float,
    @SerialName("is_charging")
    private val isCharging: Boolean,
    @SerialName("charge_type")
    private val chargeType: ChargeType,
    @SerialName("temperature")
    private val temperature: Int,
) : BatchEvent {

    /**
     * Each constant is written as its lowercase serial name, such as "usb", not as the Kotlin
     * constant name.
     */
    @Serializable
    enum class ChargeType {
        @Suppress("unused")
        @SerialName("none")
        NONE,

        @SerialName("ac")
        AC,

        @SerialName("usb")
        USB,

        @SerialName("wireless")
        WIRELESS
    }

    @Transient
    override val type: BaseEvent.Type = BaseEvent.Type.Battery

    /**
     * Built once at construction from status, chargeType and temperature under short keys;
     * isCharging is left out of this map.
     */
    @Transient
    override val values: Map<String, Any> = mapOf(
        "status" to this.status,
        "ctype" to this.chargeType,
        "temp" to this.temperature
    )

    init {
        // check throws IllegalStateException when the level is out of range. For example, 0.85
        // passes, but 85f, meant as a percent, fails.
        check(this.status in 0.0..1.0) {
            "Invalid Battery.status: " + this.status
        }
    }
}
