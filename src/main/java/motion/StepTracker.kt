/*
 * Counts steps since start by taking the first reading of the step-counter sensor as a baseline.
 * Each later reading minus that baseline becomes steps, and every reading also sends a
 * TrackedEvent on the messenger.
 */
package motion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import messaging.Messenger
import time.TimeController
import trace.TrackedEvent

/**
 * Counts the steps the step counter reports while tracking is on and sends each new count as a
 * trace on the tracker's messenger.
 */
class StepTracker(
    private val sensorManager: SensorManager,
    private val timeController: TimeController,
    private val messenger: Messenger
) : SensorEventListener {

    /**
     * This is the baseline reading. It is null until the first event after start and is reset by
     * stop.
     */
    private var firstCount: Float? = null

    var steps: Int = 0
        private set

    fun start() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        // steps keeps its last value after stop, until the first reading after the next start sets
        // it back to 0.
        firstCount = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val count = event.values[0]
        // The first reading after start becomes the baseline, so that event always yields 0 steps.
        val first = firstCount ?: count.also { firstCount = it }
        // The sensor value is a running total. For example, a baseline of 1200 and a reading of
        // 1250 give steps = 50.
        steps = (count - first).toInt()
        messenger.send(TrackedEvent(timeController.currentTimeMs(), "StepTracker"))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
