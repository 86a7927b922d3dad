/*
 * Each property reads and writes its own key in the private preferences file; setters use apply(),
 * which updates memory at once and writes to disk in the background.
 */
package app.preferences

import android.app.Application
import android.content.Context
import session.Session
import session.state.SessionState

/**
 * The session kept in the app's private shared preferences, so it outlives the process.
 */
class PreferenceSession(application: Application) : Session {

    private val preferences = application.getSharedPreferences("solvaren_session", Context.MODE_PRIVATE)

    /**
     * A null token removes the key, so the getter returns null again.
     */
    override var token: String?
        get() = preferences.getString("token", null)
        set(value) = preferences.edit().putString("token", value).apply()

    override var sessionId: String?
        get() = preferences.getString("session_id", null)
        set(value) = preferences.edit().putString("session_id", value).apply()

    override var sequenceSessionId: String?
        get() = preferences.getString("sequence_session_id", null)
        set(value) = preferences.edit().putString("sequence_session_id", value).apply()

    /**
     * Reads 0 until a sequence has been stored.
     */
    override var sequence: Long
        get() = preferences.getLong("sequence", 0L)
        set(value) = preferences.edit().putLong("sequence", value).apply()

    /**
     * Without a stored state the default is Initial's payload, which StateController reads as
     * tracking off.
     */
    override fun initialState(): SessionState = SessionState.from(preferences.getString("state", SessionState.Initial.payload)!!)

    override fun setState(state: SessionState) = preferences.edit().putString("state", state.payload).apply()

    override fun updateActivity(activity: Enum<*>) =
        preferences.edit().putString("activity", activity.name).apply()

    /**
     * -1 marks that no elapsed time has been stored yet.
     */
    override fun getLastElapsedNanos(): Long = preferences.getLong("elapsed_nanos", -1L)

    override fun updateElapsedNanos(elapsedNanos: Long) = preferences.edit().putLong("elapsed_nanos", elapsedNanos).apply()
}
