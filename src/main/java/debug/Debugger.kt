package debug

import events.EventLogger
import processing.EventProcessor
import time.TimeController

/**
 * The tracker's debug log; each entry is recorded as a Debug event.
 */
class Debugger(eventProcessor: EventProcessor, timeController: TimeController) : EventLogger(eventProcessor, timeController)
