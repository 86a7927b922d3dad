package session.state

/**
 * The states of a session; payload is the name the session stores.
 */
sealed class SessionState(val payload: String) {
    object Initial : SessionState("initial")
    object Connected : SessionState("connected")
    object Closing : SessionState("closing")
    object Error : SessionState("error")
    object Open : SessionState("open")

    companion object {
        /**
         * The state stored under payload; an unknown name gives Initial.
         */
        fun from(payload: String?): SessionState =
            listOf(Initial, Connected, Closing, Error, Open).firstOrNull { it.payload == payload } ?: Initial
    }
}
