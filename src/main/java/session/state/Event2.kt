package session.state

/**
 * The states of a session; payload is the name the session stores.
 */
sealed class Event2(val payload: String) {
    object Initial : Event2("initial")
    object Connected : Event2("connected")
    object Closing : Event2("closing")
    object Error : Event2("error")
    object Open : Event2("open")

    companion object {
        /**
         * The state stored under payload; an unknown name gives Initial.
         */
        fun from(payload: String?): Event2 =
            listOf(Initial, Connected, Closing, Error, Open).firstOrNull { it.payload == payload } ?: Initial
    }
}
