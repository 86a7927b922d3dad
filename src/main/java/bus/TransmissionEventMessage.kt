/*
 * Carries one TransmissionEvent as a value, equal when the events are equal.
 */
package bus

import de.solvaren.tracker.TransmissionEvent

data class TransmissionEventMessage(val event: TransmissionEvent)
