/*
 * Describes the app, the client library, the platform, the device and the session, each serialized
 * under the snake_case key given on its field.
 */
package de.solvaren.tracker.internal.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails with MissingFieldException if any key is absent.
 */
@Serializable
data class UserAgent(
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_build") val appBuild: Long,
    @SerialName("app_name") val appName: String,
    @SerialName("client") val client: String,
    @SerialName("client_version_string") val clientVersionString: String,
    @SerialName("client_version") val clientVersion: Long,
    @SerialName("platform") val platform: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("os_device") val osDevice: String,
    @SerialName("session_id") val sessionId: String,
)
