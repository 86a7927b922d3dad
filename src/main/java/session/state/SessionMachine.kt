/*
 * Builds a StateMachine for one session by registering, for each of five SessionState values, the
 * SessionEvents it handles and the target state and Action for each. createMachine wraps the
 * session and listener in a MachineConfig and hands that object's configure method to
 * StateMachine.create. configure sets the start state, registers one handler object per state,
 * then installs a hook that writes each completed transition to the session before telling the
 * listener. The per-state objects hold no state of their own and only declare on<Event> handlers.
 */
package session.state

import session.Session

class SessionMachine {
    fun createMachine(
        session: Session,
        listener: TransitionListener
    ): StateMachine {
        // A new MachineConfig is built on each call, so each machine keeps the session and
        // listener it was created with.
        return StateMachine.create(MachineConfig(session, listener)::configure)
    }

    interface TransitionListener {
        /**
         * This is called only for CompletedTransition, and only after session.setState has
         * returned for that transition.
         */
        fun onTransition(completedTransition: StateMachine.Transition.CompletedTransition)
    }

    private class MachineConfig(
        private val session: Session,
        private val listener: TransitionListener
    ) {
        fun configure(spec: StateMachine.StateBuilder) {
            // The start state is read from the session, not fixed to SessionState.Initial.
            spec.initial(session.initialState())
            spec.state<SessionState.Initial>(InitialStateConfig::configure)
            spec.state<SessionState.Connected>(ConnectedStateConfig::configure)
            spec.state<SessionState.Closing>(ClosingStateConfig::configure)
            spec.state<SessionState.Error>(ErrorStateConfig::configure)
            spec.state<SessionState.Open>(OpenStateConfig::configure)
            // Store the reached state on the session, then notify the listener
            spec.onTransition {
                // Any other kind of Transition is skipped, so neither the session nor the listener
                // sees it.
                if (it is StateMachine.Transition.CompletedTransition) {
                    // The cast holds because every state registered above is a SessionState; the
                    // session receives SessionState.from of the payload, not toState itself.
                    session.setState(SessionState.from((it.toState as SessionState).payload))
                    listener.onTransition(it)
                }
            }
        }

        /**
         * Initial accepts only SessionEvent.Connect, while every other state returns to Initial on
         * SessionEvent.Ack.
         */
        private object InitialStateConfig {
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<SessionEvent.Connect> {
                    transitionTo(SessionState.Connected, Action.Connect)
                }
            }
        }

        private object ConnectedStateConfig {
            /**
             * Connected handles three events. For example, Data leads to Closing with Action.Data,
             * and Close leads to Error with Action.Close.
             */
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<SessionEvent.Ack> {
                    transitionTo(SessionState.Initial, Action.Ack)
                }
                stateSpec.on<SessionEvent.Data> {
                    transitionTo(SessionState.Closing, Action.Data)
                }
                stateSpec.on<SessionEvent.Close> {
                    transitionTo(SessionState.Error, Action.Close)
                }
            }
        }

        private object ClosingStateConfig {
            /**
             * Closing is the only state that handles Timeout, which leads to Open. Error leads
             * back to Connected, as it does from Open.
             */
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<SessionEvent.Ack> {
                    transitionTo(SessionState.Initial, Action.Ack)
                }
                stateSpec.on<SessionEvent.Close> {
                    transitionTo(SessionState.Error, Action.Close)
                }
                stateSpec.on<SessionEvent.Error> {
                    transitionTo(SessionState.Connected, Action.Error)
                }
                stateSpec.on<SessionEvent.Timeout> {
                    transitionTo(SessionState.Open, Action.Timeout)
                }
            }
        }

        private object ErrorStateConfig {
            /**
             * Error handles only Ack and Retry. Retry leads to Closing, so a session can reach
             * Closing again without passing through Initial.
             */
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<SessionEvent.Ack> {
                    transitionTo(SessionState.Initial, Action.Ack)
                }
                stateSpec.on<SessionEvent.Retry> {
                    transitionTo(SessionState.Closing, Action.Retry)
                }
            }
        }

        private object OpenStateConfig {
            /**
             * Open is reached only from Closing, through Timeout. Stop leads back to Closing and
             * Close leads to Error.
             */
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<SessionEvent.Ack> {
                    transitionTo(SessionState.Initial, Action.Ack)
                }
                stateSpec.on<SessionEvent.Stop> {
                    transitionTo(SessionState.Closing, Action.Stop)
                }
                stateSpec.on<SessionEvent.Close> {
                    transitionTo(SessionState.Error, Action.Close)
                }
                stateSpec.on<SessionEvent.Error> {
                    transitionTo(SessionState.Connected, Action.Error)
                }
            }
        }
    }
}
