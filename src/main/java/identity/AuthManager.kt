package identity

import de.solvaren.tracker.internal.identity.UserAgent
import json.JsonConverter
import jwt.JwtDecoder
import kotlinx.serialization.encodeToString
import session.Session
import work.OnDemandTransmitterWorkManager

class AuthManager(
    private val jsonConverter: JsonConverter,
    private val jwtDecoder: JwtDecoder,
    private val device: DeviceIdentity,
    private val session: Session,
    private val onDemandTransmitterWorkManager: OnDemandTransmitterWorkManager,
) {

    fun getToken(): String? = session.token

    /**
     * A null or empty token on either side skips the subject check. The received value is stored
     * as is, including null.
     */
    fun setToken(receivedToken: String?) {
        val stored = session.token

        // if it's the same token, we don't need to do anything
        if (stored == receivedToken) {
            return
        }

        // start new session if the token belongs to a different user, otherwise
        // start an immediate transmission if the received token needs a refresh
        if (!stored.isNullOrEmpty() && !receivedToken.isNullOrEmpty()) {
            val storedSubject = jwtDecoder.decode(stored)?.subject
            val receivedSubject = jwtDecoder.decode(receivedToken)?.subject
            val refreshed = jwtDecoder.needsRefresh(receivedToken)
            // If either token fails to decode or has no subject, no session or transmission
            // starts, but the token is still stored.
            if (storedSubject != null && receivedSubject != null) {
                if (storedSubject != receivedSubject) {
                    device.createSession()
                } else if (refreshed) {
                    onDemandTransmitterWorkManager.enqueue()
                }
            }
        }

        // store token
        session.token = receivedToken
    }

    /**
     * Get suitable auth header for api requests.
     *
     * @return the bearer auth header, or null if no token is stored
     */
    fun getAuthHeader(): String? {
        return getToken()?.toBearer()
    }

    /**
     * Every text field except appName has non-ASCII characters replaced. appBuild and
     * clientVersion are numbers and pass through unchanged.
     */
    fun createUserAgent(): UserAgent {
        return UserAgent(
            appVersion = device.sdkVersion.sanitize(),
            appBuild = device.sdkBuild,
            appName = device.packageName,
            client = device.appName.sanitize(),
            clientVersionString = device.versionName.sanitize(),
            clientVersion = device.versionCode,
            platform = device.platform.sanitize(),
            osVersion = device.osVersion.sanitize(),
            osDevice = device.deviceModel.sanitize(),
            sessionId = device.sessionId.sanitize()
        )
    }

    fun serializeUserAgent(): String {
        return jsonConverter.format.encodeToString(createUserAgent())
    }

    /**
     * Each non-ASCII character becomes '?', e.g. "Café" gives "Caf?". Empty strings are returned
     * unchanged.
     */
    private fun String.sanitize(): String {
        return if (isEmpty()) {
            this
        } else {
            this.replace(Regex("[^\\p{ASCII}]"), "?")
        }
    }

    private fun String.toBearer(): String = "Bearer $this"
}
