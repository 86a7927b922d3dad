package session.state

/**
 * The side effect of each session transition.
 */
sealed class Action {
    object Connect : Action()
    object Ack : Action()
    object Data : Action()
    object Close : Action()
    object Error : Action()
    object Timeout : Action()
    object Retry : Action()
    object Stop : Action()
}
