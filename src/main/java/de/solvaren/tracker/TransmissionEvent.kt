package de.solvaren.tracker

/**
 * The outcome of one batch upload.
 */
sealed class TransmissionEvent(override val type: EventType) : Event {
    abstract val timestamp: Long

    val isSuccess: Boolean
        get() = this is Success

    /**
     * The batch held the events tracked from trackedFrom to trackedTo.
     */
    class Success(
        override val timestamp: Long,
        processingStartTime: Long,
        processingFinishTime: Long,
    ) : TransmissionEvent(EventType.TRANSMISSION_SUCCESS) {
        val trackedFrom: Long = processingStartTime
        val trackedTo: Long = processingFinishTime
    }

    class Error(
        override val timestamp: Long,
        val errorCode: Int,
        val errorMessage: String,
    ) : TransmissionEvent(EventType.TRANSMISSION_ERROR)
}
