package api

/**
 * The tracker's settings that the code reads as constants. The upload server's base URL is the
 * system property "solvaren.server" (ending in '/'), so runs and tests point it at a server of
 * their choosing.
 */
class LocationConstants {

    fun apiBaseUrl(): String = System.getProperty("solvaren.server", DEFAULT_API_BASE_URL)

    /** Still time after which tracking sleeps, and the waypoints that must stay within wake-up distance. */
    fun sleepDelay(): Long = 5 * 60 * 1000L

    fun sleepSamples(): Int = 5

    fun wakeUpDelay(): Long = 60 * 1000L

    fun wakeUpSamples(): Int = 2

    /** Metres moved within the wake-up window that wake tracking up. */
    fun wakeUpDistance(): Float = 100f

    fun wakeUpWindow(): Long = 2 * 60 * 1000L

    fun sampleRateHz(): Double = 4.0

    fun windowSeconds(): Double = 10.0

    companion object {
        private const val DEFAULT_API_BASE_URL = "http://localhost:8080/"

        val instance = LocationConstants()

        /** How long a walking or running transition waits before it counts. */
        fun transitionTimeoutMs(): Long = 60 * 1000L

        fun locationIntervalMs(): Long = 10 * 1000L
    }
}
