/*
 * Defines the common shape of recorded events: a type tag, a millisecond timestamp and a map of
 * named properties.
 */
package de.solvaren.tracker.internal.core.events

import kotlinx.serialization.Serializable

interface BaseEvent {
    /**
     * Event type / topic.
     */
    val type: Type

    /**
     * Point in time of when the event was recorded, in milliseconds.
     */
    val trackedAtMs: Long

    val properties: Map<String, Any>

    /**
     * Lists the serializable event topics; the last five constants pass batched = true, and all
     * others keep the false default.
     */
    @Serializable
    enum class Type(private val batched: Boolean = false) {
        Acceleration,
        AndroidActivityTransition,
        Battery,
        Connectivity,
        Debug,
        DeviceSettings,
        GeofenceCreate,
        GeofenceTrigger,
        SDKSettings,
        ToggleStandby,
        ToggleTracking,
        Waypoint,
        IBeacon,
        BeaconScan,
        Cluster(batched = true),
        MachineState(batched = true),
        Step(batched = true),
        Transmission(batched = true),
        Work(batched = true);
    }
}
