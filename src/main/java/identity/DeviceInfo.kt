/*
 * Supplies DeviceIdentity values from build constants, Build fields, PackageManager lookups and
 * the Session-stored session id. Build and package-name values are captured once at construction.
 * The version code, app name and version name query PackageManager on every read, and fall back to
 * 0L or "unknown" if the package is not found. The session id is created lazily on first read, and
 * createSession replaces it.
 */
package identity

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import app.exit.BuildVersionChecks
import session.Session

internal class DeviceInfo (
    private val application: Application,
    private val packageManager: PackageManager,
    private val buildManager: BuildVersionChecks,
    private val session: Session,
	private val idGenerator: SessionIdGenerator
) : DeviceIdentity {
    override val sdkVersion = SDK_VERSION
    override val sdkBuild = SDK_BUILD

    override val osVersion: String = Build.VERSION.RELEASE
    override val platform = "android"
    /**
     * Joins manufacturer and model with a single space, so manufacturer "Acme" and model "X1" give
     * "Acme X1".
     */
    override val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    override val packageName: String = application.packageName

    /**
     * A getter rather than a stored value, so each read queries PackageManager again and reflects
     * the currently installed package.
     */
    override val versionCode: Long
        get() {
            return try {
                queryPackageInfo(packageManager).let {
                    // getLongVersionCode returns the full 64-bit version code and handles the API
                    // differences for the caller.
                    PackageInfoCompat.getLongVersionCode(it)
                }
            } catch (exception: PackageManager.NameNotFoundException) { 0L }
        }

    override val appName: String
        get() {
            return try {
                queryApplicationInfo(packageManager).let {
                    packageManager.getApplicationLabel(it).toString()
                }
            } catch (exception: PackageManager.NameNotFoundException) { "unknown" }
        }

    override val versionName: String
        get() {
            return try {
                queryPackageInfo(packageManager).let {
                    it.versionName.toString()
                }
            } catch (exception: PackageManager.NameNotFoundException) { "unknown" }
        }

    /**
     * Discards the returned id. What matters is that the stored session id is overwritten, so
     * later sessionId reads return the new value.
     */
    override fun createSession() {
		newSessionId()
    }

    /**
     * Returns the session id stored in the [Session]. If it doesn't exist yet, a new
     * UUIDv4 will be generated and then persisted.
     */
    override val sessionId: String
        get() = session.sessionId ?: newSessionId()

    /**
     * The id is written to session before it is returned, so the first sessionId read stores a
     * value and later reads reuse it instead of generating another.
     */
    private fun newSessionId(): String {
		val newId = idGenerator.generateUuid()
		session.sessionId = newId

        return newId
    }

	@Suppress("Deprecation")
	private fun queryApplicationInfo(manager: PackageManager): ApplicationInfo {
		// From API 33 (Tiramisu) the flags-object overload replaces the deprecated int overload.
		// Both pass no flags here.
		return if (buildManager.isAtLeastTiramisu()) {
			val flag = PackageManager.ApplicationInfoFlags.of(0)
			manager.getApplicationInfo(application.packageName, flag)
		} else {
			manager.getApplicationInfo(application.packageName, 0)
		}
	}

	@Suppress("Deprecation")
	private fun queryPackageInfo(manager: PackageManager): PackageInfo {
		val name = application.packageName
		return if (buildManager.isAtLeastTiramisu()) {
			val flag = PackageManager.PackageInfoFlags.of(0)
			manager.getPackageInfo(name, flag)
		} else {
			manager.getPackageInfo(name, 0)
		}
	}

	/**
	 * Reported as sdkVersion and sdkBuild, the same on every device.
	 */
	private companion object {
		const val SDK_VERSION = "7.2.2"
		const val SDK_BUILD = 230070202L
	}
}
