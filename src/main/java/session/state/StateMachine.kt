/*
 * StateMachine builds a fixed table inside create, using StateBuilder and StateScope, that maps
 * each state class to its event classes and moves. After build, only state changes. transition
 * looks up a move, switches state under the object's lock, and then reports the Transition to
 * every listener.
 */
package session.state

/**
 * A finite state machine. States and events are matched by class: each state's config maps an
 * event class to the state that the event moves to and the action of that move. Events that the
 * current state does not list leave it as it is.
 */
class StateMachine private constructor(
    initialState: Any,
    private val moves: Map<Class<*>, Map<Class<*>, Move>>,
    private val listeners: List<(Transition) -> Unit>,
) {
    var state: Any = initialState
        private set

    /**
     * Example: with initial(Initial) and state<Initial> { on<Connect> { transitionTo(Connected,
     * Action.Connect) } }, a Connect event moves Initial to Connected with Action.Connect. A
     * second Connect finds no entry for Connected, so it returns an InvalidTransition and the
     * state stays Connected.
     */
    fun transition(event: Any): Transition {
        val transition = synchronized(this) {
            val fromState = state
            // The lookup uses the exact runtime class. A subclass does not fall back to its
            // parent's entry.
            val move = moves[fromState.javaClass]?.get(event.javaClass)
            if (move == null) {
                Transition.InvalidTransition(fromState, event)
            } else {
                state = move.toState
                Transition.CompletedTransition(fromState, event, move.toState, move.action)
            }
        }
        // Listeners run outside the lock, in registration order, and run for invalid transitions
        // too. Another thread may already have changed state by the time they run.
        listeners.forEach { it(transition) }
        return transition
    }

    sealed class Transition {
        abstract val fromState: Any
        abstract val event: Any

        class CompletedTransition(
            override val fromState: Any,
            override val event: Any,
            val toState: Any,
            val action: Any?,
        ) : Transition()

        class InvalidTransition(override val fromState: Any, override val event: Any) : Transition()
    }

    class Move(val toState: Any, val action: Any?)

    object MoveScope {
        fun transitionTo(state: Any, action: Any? = null): Move = Move(state, action)
    }

    class StateBuilder {
        private var initialState: Any? = null
        private val states = LinkedHashMap<Class<*>, StateScope>()
        private val listeners = mutableListOf<(Transition) -> Unit>()

        fun initial(state: Any) {
            initialState = state
        }

        inline fun <reified S : Any> state(noinline configure: (StateScope) -> Unit) = state(S::class.java, configure)

        fun state(stateClass: Class<*>, configure: (StateScope) -> Unit) {
            states[stateClass] = StateScope().also(configure)
        }

        fun onTransition(listener: (Transition) -> Unit) {
            listeners += listener
        }

        /**
         * build throws IllegalStateException if initial was never called. Registering a state
         * class a second time replaces its earlier moves.
         */
        internal fun build(): StateMachine = StateMachine(
            checkNotNull(initialState) { "No initial state" },
            states.mapValues { it.value.moves },
            listeners.toList(),
        )

        class StateScope {
            internal val moves = LinkedHashMap<Class<*>, Move>()

            inline fun <reified E : Any> on(noinline move: MoveScope.() -> Move) = on(E::class.java, move)

            fun on(eventClass: Class<*>, move: MoveScope.() -> Move) {
                // The move lambda runs once, here at configuration time, so the resulting Move is
                // fixed.
                moves[eventClass] = MoveScope.move()
            }
        }
    }

    companion object {
        fun create(configure: (StateBuilder) -> Unit): StateMachine = StateBuilder().apply(configure).build()
    }
}
