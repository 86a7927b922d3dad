package events

import de.solvaren.tracker.internal.core.events.BaseEvent

/**
 * An event that is stored in the tracker's database and uploaded in batches.
 *
 * The batch event classes name the values they report properties, payload, values or attributes.
 * Each name reads the next one, so a class overrides the name it uses and the others give the same
 * map.
 */
interface BatchEvent : BaseEvent {

    override val properties: Map<String, Any>
        get() = payload

    val payload: Map<String, Any>
        get() = values

    val values: Map<String, Any>
        get() = getAttributes()

    fun getAttributes(): Map<String, String> = emptyMap()

    val time: Long
        get() = trackedAtMs
}
