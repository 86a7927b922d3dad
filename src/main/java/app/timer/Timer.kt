package app.timer

/**
 * The clock that the tracker stamps its events with.
 */
class Timer {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    companion object {
        fun create(): Timer = Timer()
    }
}
