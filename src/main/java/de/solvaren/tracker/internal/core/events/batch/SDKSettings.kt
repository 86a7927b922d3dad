package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Track if the user settings for SDK (e.g. Network Setting) are changing
 *
 * @constructor Create SDK settings event
 */
@Serializable
data class SDKSettings(
    @SerialName("tracked_at_ms") override val trackedAtMs: Long,
    @SerialName("wifi_only_data_transfer") val wifiOnlyDataTransfer: Boolean
) : BatchEvent {

    @Transient
    override val type = BaseEvent.Type.SDKSettings

    /**
     * Left out of the serialized form and rebuilt from the constructor value; its key is
     * camelCase, unlike the snake_case serial name.
     */
    @Transient
    override val payload = mapOf("wifiOnlyDataTransfer" to wifiOnlyDataTransfer)
}
