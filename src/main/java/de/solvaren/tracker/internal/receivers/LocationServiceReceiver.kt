/*
 * Handles location provider change broadcasts. It fills its fields from the app component, logs
 * the action and asks the status manager to check again. Only PROVIDERS_CHANGED_ACTION gets past
 * the first check, and the component must be set before such a broadcast arrives.
 */
package de.solvaren.tracker.internal.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import app.location.StatusManager
import battery.BatterySettingsTracker
import di.AppComponentProvider
import events.EventLogger
import javax.inject.Inject
import manager.BatterySettingsManager

/**
 * The location service was switched: tracking stops while it is off and starts again once it is
 * back on.
 */
class LocationServiceReceiver : BroadcastReceiver() {

    @Inject
    lateinit var statusManager: StatusManager

    @Inject
    lateinit var batterySettingsTracker: BatterySettingsTracker

    @Inject
    lateinit var batterySettingsManager: BatterySettingsManager

    @Inject
    lateinit var debugger: EventLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns here, before the receiver is injected.
        if (intent?.action != LocationManager.PROVIDERS_CHANGED_ACTION) return
        AppComponentProvider.component().inject(this)
        // The non-null assertion holds because the check above already matched the action.
        debugger.log(EventLogger.EventTopic.BROADCAST, intent.action!!)
        // The status manager decides what the provider change means for tracking.
        statusManager.check()
    }
}
