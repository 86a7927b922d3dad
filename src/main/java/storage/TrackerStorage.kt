package storage

import android.app.Application
import app.timer.Timer
import time.TimeController

/**
 * The tracker's clock, with the application whose private storage the tracker keeps its state in.
 */
class TrackerStorage(val application: Application) : TimeController(Timer.create())
