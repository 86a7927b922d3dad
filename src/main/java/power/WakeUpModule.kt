package power

import de.solvaren.tracker.internal.core.events.batch.AndroidActivityTransition
import time.TimeController

/**
 * The activity side of the tracking policy: a movement transition that held for the timeout, or
 * any other transition, sets whether the user is moving.
 */
class WakeUpModule(
    private val timeController: TimeController,
    wakeUpDistance: Float,
    private val wakeUpWindow: Long,
) {
    private var pendingSince: Long? = null

    var isMoving: Boolean = false
        private set

    internal var lastActivity: AndroidActivityTransition.Activity? = null
        private set

    internal fun handle(transition: AndroidActivityTransition) {
        lastActivity = transition.activity
        isMoving = transition.isMoving
        pendingSince = null
    }

    fun onTransitionStarted() {
        pendingSince = timeController.currentTimeMs()
    }

    fun clear() {
        pendingSince = null
    }
}
