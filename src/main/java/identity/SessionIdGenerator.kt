/*
 * Produces random UUID strings and manages a separate sequence session id and counter in Session.
 * Reading the id creates one on first use. nextSequence increments the stored counter and returns
 * the new value, so a stored 41 yields and persists 42.
 */
package identity

import java.util.UUID
import session.Session

class SessionIdGenerator(
    private val session: Session,
) {

    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    fun getSessionId(): String = session.sequenceSessionId ?: renewSessionId()

    fun getLastSequence(): Long = session.sequence

    fun nextSequence(): Long {
        val nextSequence = getLastSequence() + 1
        session.sequence = nextSequence

        return nextSequence
    }

    fun renewSessionId(): String {
        val newId = generateUuid()
        session.sequenceSessionId = newId

        return newId
    }
}
