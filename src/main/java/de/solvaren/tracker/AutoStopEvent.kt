/*
 * Event reporting that tracking stopped on its own, carrying the reason.
 */
package de.solvaren.tracker

class AutoStopEvent(val reason: Reason) : Event {
    override val type: EventType = EventType.AUTO_STOP
}
