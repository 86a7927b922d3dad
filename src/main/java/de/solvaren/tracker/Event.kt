package de.solvaren.tracker

/**
 * An event that the tracker hands to the app's callback.
 */
interface Event {
    val type: EventType
}
