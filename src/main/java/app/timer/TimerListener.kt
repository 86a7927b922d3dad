/*
 * One-method callback: implementers receive onTimerExpired, with no arguments and no result.
 */
package app.timer

interface TimerListener {
    fun onTimerExpired()
}
