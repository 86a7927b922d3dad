package session.state

import session.Session

class SessionMachine {
    fun createMachine(
        session: Session,
        listener: TransitionListener
    ): StateMachine {
        // configure is bound to a new MachineConfig, so each machine keeps its own session and
        // listener.
        return StateMachine.create(MachineConfig(session, listener)::configure)
    }

    interface TransitionListener {
        fun onTransition(completedTransition: StateMachine.Transition.CompletedTransition)
    }

    private class MachineConfig(
        private val session: Session,
        private val listener: TransitionListener
    ) {
        fun configure(spec: StateMachine.StateBuilder) {
            // The start state is read from the session, not fixed to Event2.Initial.
            spec.initial(session.initialState())
            // A state reacts only to the events listed in its config; no transition is declared
            // here for any other event in that state.
            spec.state<Event2.Initial>(InitialStateConfig::configure)
            spec.state<Event2.Connected>(ConnectedStateConfig::configure)
            spec.state<Event2.Closing>(ClosingStateConfig::configure)
            spec.state<Event2.Error>(ErrorStateConfig::configure)
            spec.state<Event2.Open>(OpenStateConfig::configure)
            // Store the reached state on the session, then notify the listener
            spec.onTransition {
                // Other transition kinds leave the session unchanged and are not passed to the
                // listener.
                if (it is StateMachine.Transition.CompletedTransition) {
                    // The cast holds because every state registered above is an Event2; the
                    // session receives Event2.from of the payload, not toState itself.
                    session.setState(Event2.from((it.toState as Event2).payload))
                    // Because the session is updated first, a listener reading it sees the reached
                    // state.
                    listener.onTransition(it)
                }
            }
        }

        /**
         * Initial accepts only State.Connect, while every other state returns to Initial on
         * State.Ack.
         */
        private object InitialStateConfig {
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<State.Connect> {
                    transitionTo(Event2.Connected, Action.Connect)
                }
            }
        }

        private object ConnectedStateConfig {
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<State.Ack> {
                    transitionTo(Event2.Initial, Action.Ack)
                }
                stateSpec.on<State.Data> {
                    transitionTo(Event2.Closing, Action.Data)
                }
                stateSpec.on<State.Close> {
                    transitionTo(Event2.Error, Action.Close)
                }
            }
        }

        private object ClosingStateConfig {
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<State.Ack> {
                    transitionTo(Event2.Initial, Action.Ack)
                }
                stateSpec.on<State.Close> {
                    transitionTo(Event2.Error, Action.Close)
                }
                stateSpec.on<State.Error> {
                    transitionTo(Event2.Connected, Action.Error)
                }
                stateSpec.on<State.Timeout> {
                    transitionTo(Event2.Open, Action.Timeout)
                }
            }
        }

        private object ErrorStateConfig {
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<State.Ack> {
                    transitionTo(Event2.Initial, Action.Ack)
                }
                stateSpec.on<State.Retry> {
                    transitionTo(Event2.Closing, Action.Retry)
                }
            }
        }

        private object OpenStateConfig {
            fun configure(stateSpec: StateMachine.StateBuilder.StateScope) {
                stateSpec.on<State.Ack> {
                    transitionTo(Event2.Initial, Action.Ack)
                }
                stateSpec.on<State.Stop> {
                    transitionTo(Event2.Closing, Action.Stop)
                }
                stateSpec.on<State.Close> {
                    transitionTo(Event2.Error, Action.Close)
                }
                stateSpec.on<State.Error> {
                    transitionTo(Event2.Connected, Action.Error)
                }
            }
        }
    }
}
