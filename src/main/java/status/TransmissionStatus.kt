/*
 * Pairs a timestamp with a success flag; as a data class it compares by value.
 */
package status

data class TransmissionStatus(val timestamp: Long, val success: Boolean)
