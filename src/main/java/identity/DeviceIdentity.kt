package identity

/**
 * What the user agent tells about the SDK, the app and the device, and the device session.
 */
interface DeviceIdentity {
    val sdkVersion: String
    val sdkBuild: Long
    val osVersion: String
    val platform: String
    val deviceModel: String
    val packageName: String
    val versionCode: Long
    val appName: String
    val versionName: String
    val sessionId: String

    fun createSession()
}
