package de.solvaren.tracker.internal.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import di.AppComponentProvider
import events.EventLogger
import javax.inject.Inject

/**
 * Wakes the app after a boot or an app update; the app's start initializes the tracker, which
 * resumes tracking that was on. The broadcast is logged.
 */
class BootAppUpdateReceiver : BroadcastReceiver() {

    @Inject
    lateinit var debugger: EventLogger

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        AppComponentProvider.component().inject(this)
        debugger.log(EventLogger.EventTopic.BROADCAST, action)
    }
}
