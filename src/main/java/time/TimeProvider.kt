package time

import app.timer.Timer

/**
 * A clock of its own, for the workers that each get a new one.
 */
class TimeProvider : TimeController(Timer.create())
