package time

import android.os.SystemClock

import app.timer.Timer

/**
 * The tracker's one source of the current time, in milliseconds; the callers name it now,
 * currentTimeMillis or currentTimeMs.
 */
open class TimeController(private val timer: Timer) {
    fun now(): Long = timer.currentTimeMillis()

    fun currentTimeMillis(): Long = now()

    fun currentTimeMs(): Long = now()

    /**
     * The wall-clock time of a moment given in milliseconds of elapsed realtime since boot.
     */
    fun trackedTime(elapsedRealtimeMs: Long): Long = now() - (SystemClock.elapsedRealtime() - elapsedRealtimeMs)
}
