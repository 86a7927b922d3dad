/*
 * Event reporting that tracking started on its own, carrying the reason.
 */
package de.solvaren.tracker

class AutoStartEvent(val reason: Reason) : Event {
    override val type: EventType = EventType.AUTO_START
}
