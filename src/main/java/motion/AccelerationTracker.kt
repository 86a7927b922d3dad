/*
 * Turns raw accelerometer readings into magnitudes, one per sample. When a window fills, the
 * window is downsampled and sent as a timestamped Acceleration event through the EventDispatcher.
 * start and stop, from StepCounter, register and unregister this object as the sensor listener.
 */
package motion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import de.solvaren.tracker.internal.core.events.batch.Acceleration
import downsampling.EventDownsampling
import kotlin.math.sqrt
import time.TimeController
import tracker.events.EventDispatcher

/**
 * Samples the accelerometer and records one Acceleration event per window of size samples.
 */
class AccelerationTracker(
    private val sensorManager: SensorManager,
    private val eventDownsampling: EventDownsampling,
    private val eventProcessor: EventDispatcher,
    private val timeController: TimeController,
    private val size: Int
) : StepCounter, SensorEventListener {

    /**
     * Holds the magnitudes collected since the last event was sent. It is cleared after each send
     * and on stop.
     */
    private val window = mutableListOf<Float>()

    override fun start() {
        // If the device has no accelerometer, start returns without registering, and no
        // Acceleration events are ever produced.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun stop() {
        sensorManager.unregisterListener(this)
        // Clearing here drops a partly filled window, so a later start does not mix old samples
        // with new ones.
        window.clear()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        // Stores the vector length of the three axes. For example, x=3, y=4, z=0 stores 5.
        window.add(sqrt(x * x + y * y + z * z))
        // With size 10, the tenth sample sends one event and then clears the window. With size 0
        // or 1, every single sample sends an event holding one magnitude.
        if (window.size >= size) {
            eventProcessor.sendEvent(Acceleration(timeController.currentTimeMs(), eventDownsampling.downsample(window)))
            window.clear()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
