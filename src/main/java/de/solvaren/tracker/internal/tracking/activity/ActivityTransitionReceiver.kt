package de.solvaren.tracker.internal.tracking.activity

import activity.ActivityTransitionExtractor
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import bus.ActivityTransitionEventMessage
import di.AppComponentProvider
import events.EventSink
import javax.inject.Inject

/**
 * Receives the activity transitions that the activity recognition client reports and posts them
 * to the tracker's sink, where the activity transition tracker handles them.
 */
class ActivityTransitionReceiver : BroadcastReceiver() {

    @Inject
    lateinit var activityTransitionExtractor: ActivityTransitionExtractor

    @Inject
    lateinit var eventSink: EventSink

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTIVITY_TRANSITION_ACTION) return
        AppComponentProvider.component().inject(this)
        val result = activityTransitionExtractor.extract(intent) ?: return
        eventSink.post(ActivityTransitionEventMessage(result))
    }

    companion object {
        const val ACTIVITY_TRANSITION_ACTION = "de.solvaren.tracker.action.ACTIVITY_TRANSITION"
    }
}
