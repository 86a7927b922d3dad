package session

/**
 * The tracker's persisted session: the user token and the ids sent with each upload.
 */
interface Session {
    var token: String?

    /**
     * The device session id sent in the user agent.
     */
    var sessionId: String?

    /**
     * The id of the current run of uploads; sequence counts the uploads of that run.
     */
    var sequenceSessionId: String?

    var sequence: Long

    /** The state of the session machine, kept across restarts. */
    fun initialState(): session.state.SessionState

    fun setState(state: session.state.SessionState)

    /** The last activity transition seen, and the time of the last handled transition event. */
    fun updateActivity(activity: Enum<*>)

    fun getLastElapsedNanos(): Long

    fun updateElapsedNanos(elapsedNanos: Long)
}
