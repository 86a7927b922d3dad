package session.state

/**
 * The events that move a session between its states.
 */
sealed class SessionEvent {
    object Connect : SessionEvent()
    object Ack : SessionEvent()
    object Data : SessionEvent()
    object Close : SessionEvent()
    object Error : SessionEvent()
    object Timeout : SessionEvent()
    object Retry : SessionEvent()
    object Stop : SessionEvent()
}
