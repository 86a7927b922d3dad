package trace

/**
 * A trace that a piece of background work ran.
 */
data class TrackedEvent(val trackedAtMs: Long, val source: String)
