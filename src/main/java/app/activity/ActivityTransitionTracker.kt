/*
 * Subscribes to activity transition updates from Play services and turns each reported event into
 * an app transition. start registers on the bus and requests updates through the pending intent.
 * Events then arrive as bus messages, are deduplicated by timestamp, stored in the session and
 * dispatched. Walking or running starts a timeout whose expiry hands the remembered transition to
 * the wake-up module, while any other activity cancels that wait and hands its transition over at
 * once. The pending transition, the timer and the state controller are always cleared together by
 * reset.
 */
package app.activity

import android.app.PendingIntent
import api.LocationConstants
import api.TaskExecutor
import app.timer.AsyncTimer
import app.timer.TimerListener
import app.tracking.lifecycle.StateController
import beacon.BeaconTracker
import bus.ActivityTransitionEventMessage
import bus.TrackerBus
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import de.solvaren.tracker.internal.core.events.batch.AndroidActivityTransition
import mapping.AndroidActivityMapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import store.Session
import time.TimeController
import tracker.events.EventDispatcher
import wakeup.WakeUpModule

class ActivityTransitionTracker(
    private val pendingIntent: PendingIntent,
    private val stateController: StateController,
    private val eventProcessor: EventDispatcher,
    private val timeController: TimeController,
    private val wakeUpModule: WakeUpModule,
    private val client: ActivityRecognitionClient,
    private val asyncTimer: AsyncTimer,
    private val eventBus: TrackerBus,
    private val session: Session,
    private val beaconTracker: BeaconTracker,
    private val executor: TaskExecutor
) : TimerListener {
    /**
     * Built once at construction, so every start reuses the same request object.
     */
    private val request = buildRequest()
    /**
     * Guards against registering on the bus and requesting updates a second time while already
     * started.
     */
    private var running = false
    /**
     * Movement transition waiting for the timer to expire; null when no wait is pending, which
     * makes a late expiry a no-op.
     */
    private var pendingTransition: AndroidActivityTransition? = null

    fun start() {
        // Reset runs even when already running, so a repeated start still drops any pending
        // movement wait.
        reset()
        if(running) return
        running = true
        eventBus.register(this)
        requestUpdates()
    }

    fun stop() {
        // Clearing the flag lets a later start register and request updates again.
        running = false
        removeUpdates()
        reset()
        eventBus.unregister(this)
    }

    private fun requestUpdates() {
        client.requestActivityTransitionUpdates(
            request,
            pendingIntent
        )
    }

    private fun removeUpdates() {
        client.removeActivityTransitionUpdates(pendingIntent)
    }

    private fun handleTransition(
        transition: AndroidActivityTransition
    ) {
        // Every mapped transition is stored and dispatched before deciding whether to wait or hand
        // it over.
        session.updateActivity(transition.activity)
        eventProcessor.sendEvent(transition)
        if (isMovement(transition)) {
            // The beacon tracker is stopped on movement only when the executor reports this one
            // fixed task id.
            if(executor.getTaskId() == "dd3fcc04-ca30-11ed-afa1-0242ac120002") {
                beaconTracker.stop()
            }
            // A running timer is left alone, so the first movement keeps its transition and
            // deadline; WALKING then RUNNING within the timeout passes only WALKING to the wake-up
            // module on expiry.
            if(!asyncTimer.isRunning()) {
                startTimer(transition)
            }
        }
        else {
            // Any non-movement activity cancels a pending movement wait and is passed on
            // immediately.
            reset()
            wakeUpModule.handle(transition)
        }
    }

    private fun reset() {
        pendingTransition = null
        asyncTimer.cancel()
        stateController.clear()
    }

    override fun onTimerExpired() {
        // Returns silently when reset cleared the transition before the timer fired.
        val transition = pendingTransition ?: return
        wakeUpModule.handle(transition)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActivityTransitionEvent(event: ActivityTransitionEventMessage) {
        val result = event.result
        val events = result.transitionEvents
        // Events are handled in list order, and each one is compared only with the single last
        // stored timestamp.
        for (transition in events) {
            val elapsedNanos = transition.elapsedRealTimeNanos
            // Skip an event already handled with the same timestamp
            if(session.getLastElapsedNanos() == elapsedNanos) {
                continue
            }
            // Stored before handling, so the next event with this exact timestamp is skipped.
            session.updateElapsedNanos(elapsedNanos)
            val mapped = toAndroidTransition(transition)
            handleTransition(mapped)
        }
    }

    private fun startTimer(transition: AndroidActivityTransition) {
        pendingTransition = transition
        stateController.onTransitionStarted()
        // The tracker itself is the listener, so expiry lands in onTimerExpired.
        asyncTimer.start(LocationConstants.transitionTimeoutMs(), this)
    }


    /**
     * Only ENTER transitions are built, so the tracker learns when an activity starts but never
     * when it ends.
     */
    private fun buildTransition(activity: Int): ActivityTransition {
        return ActivityTransition.Builder()
            .setActivityType(activity)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build()
    }

    private fun toAndroidTransition(transition: ActivityTransitionEvent): AndroidActivityTransition {
        val activity = AndroidActivityMapper.mapToActivity(transition.activityType)
        val trackTransition = AndroidActivityMapper.mapToTransition(transition.transitionType)
        // Integer division truncates to whole milliseconds; 5,123,456,789 ns becomes 5,123 ms.
        val elapsedRealtimeMs = transition.elapsedRealTimeNanos/1000000
        val tracked = timeController.trackedTime(elapsedRealtimeMs)
        return AndroidActivityTransition(tracked, activity, trackTransition)
    }

    private fun isMovement(transition: AndroidActivityTransition): Boolean {
        return transition.activity == AndroidActivityTransition.Activity.WALKING
                || transition.activity == AndroidActivityTransition.Activity.RUNNING
    }

    /**
     * These five ENTER transitions fix which events the client delivers to the pending intent.
     */
    private fun buildRequest(): ActivityTransitionRequest {
        val list = mutableListOf<ActivityTransition>()
        list.add(buildTransition(DetectedActivity.WALKING))
        list.add(buildTransition(DetectedActivity.RUNNING))
        list.add(buildTransition(DetectedActivity.ON_BICYCLE))
        list.add(buildTransition(DetectedActivity.IN_VEHICLE))
        list.add(buildTransition(DetectedActivity.STILL))
        return ActivityTransitionRequest(list)
    }
}
