package app.tracking.lifecycle

import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import power.WakeUpModule
import session.Session
import session.state.SessionState
import session.state.SessionMachine
import session.state.SessionEvent
import session.state.StateMachine
import state.StateMachine as TrackingStateMachine

/**
 * Whether tracking is on. The session machine keeps it across restarts (Connected means on,
 * Initial off); each completed transition starts or stops the trackers.
 */
class StateController(
    private val stateMachine: TrackingStateMachine,
    trackingOptions: SessionMachine,
    config: Session,
    private val trackingPolicy: WakeUpModule
) : SessionMachine.TransitionListener {

    private val machine = trackingOptions.createMachine(config, this)
    private var reason = ToggleTracking.Reason.FORCE

    /** The reason tracking last stopped on its own, or null while it runs or was stopped by the app. */
    internal var autoStopReason: ToggleTracking.Reason? = null
        private set

    fun isTrackingActive(): Boolean = machine.state == SessionState.Connected

    internal fun enableTracking(reason: ToggleTracking.Reason = ToggleTracking.Reason.FORCE) {
        this.reason = reason
        autoStopReason = null
        machine.transition(SessionEvent.Connect)
    }

    internal fun disableTracking(reason: ToggleTracking.Reason) {
        this.reason = reason
        autoStopReason = reason.takeIf { it != ToggleTracking.Reason.FORCE && isTrackingActive() }
        machine.transition(SessionEvent.Ack)
    }

    /** Tracking that was on when the process ended starts again. */
    fun resume() {
        if (isTrackingActive()) {
            stateMachine.onTrackingEnabled(reason, restart = true)
        }
    }

    override fun onTransition(completedTransition: StateMachine.Transition.CompletedTransition) {
        when (completedTransition.toState) {
            SessionState.Connected -> stateMachine.onTrackingEnabled(reason, restart = false)
            SessionState.Initial -> stateMachine.onTrackingDisabled(reason)
        }
    }

    fun onTransitionStarted() {
        trackingPolicy.onTransitionStarted()
    }

    fun clear() {
        trackingPolicy.clear()
    }
}
