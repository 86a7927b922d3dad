package session.state

/**
 * The events that move a session between its states.
 */
sealed class State {
    object Connect : State()
    object Ack : State()
    object Data : State()
    object Close : State()
    object Error : State()
    object Timeout : State()
    object Retry : State()
    object Stop : State()
}
