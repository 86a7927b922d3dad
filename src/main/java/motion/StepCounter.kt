package motion

/**
 * A motion sensor tracker that runs while tracking is on.
 */
interface StepCounter {
    fun start()

    fun stop()
}
