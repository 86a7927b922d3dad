package de.solvaren.tracker.internal.work

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import device.DeviceSettingsRepository
import javax.inject.Inject
import trace.TrackedEvent
import messaging.Messenger
import battery.BatteryReader
import time.TimeController
import processing.EventProcessor
import di.AppComponentProvider

class BatteryCheckerWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    @Inject
    lateinit var application: Application

    @Inject
    lateinit var timeController: TimeController

    @Inject
    lateinit var messenger: Messenger

    @Inject
    lateinit var batteryChecker: BatteryReader

    @Inject
    lateinit var eventProcessor: EventProcessor

    @Inject
    lateinit var deviceSettingsRepository: DeviceSettingsRepository

    @Inject
    lateinit var batteryIntentFilter: IntentFilter

    init {
        // Injecting in init makes the fields ready before doWork runs.
        AppComponentProvider.component().inject(this)
    }

    override suspend fun doWork(): Result {
        val currentTimeMs = timeController.currentTimeMs()
        // The check event goes out before the battery read, so it is recorded even when no battery
        // status is available.
        sendCheckEvent(currentTimeMs)
        checkBattery(currentTimeMs)
        return Result.success()
    }

    private fun sendCheckEvent(currentTimeMs: Long) {
        val event = TrackedEvent(
            trackedAtMs = currentTimeMs,
            source = "BatteryChecker"
        )
        messenger.send(event)
    }

    private fun checkBattery(currentTimeMs: Long) {
        // With a null receiver, registerReceiver registers nothing and only returns the current
        // sticky intent matching the filter. Null means there is none, and then nothing is
        // processed.
        val batteryStatus = application.registerReceiver(null, batteryIntentFilter) ?: return
        val battery = batteryChecker.createBattery(currentTimeMs, batteryStatus)
        // Battery and device settings share the same currentTimeMs.
        val deviceSettings = batteryChecker.createDeviceSettings(currentTimeMs)

        eventProcessor.process(battery)
        eventProcessor.process(deviceSettings)
    }
}
