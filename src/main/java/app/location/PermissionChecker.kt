/*
 * Reports which runtime permissions the app still lacks, choosing the required set by OS level
 * through BuildVersionChecks. Each list is filtered by asking ActivityCompat whether the
 * permission is denied for the application context, and each boolean check is true when nothing is
 * left. Location and Bluetooth are checked independently. The required and missing lists are
 * public, so callers can request exactly the permissions that are still missing.
 */
package app.location

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import app.exit.BuildVersionChecks

class PermissionChecker(
    private val application: Application,
    private val buildManager: BuildVersionChecks
) {
    fun areLocationPermissionsGranted(): Boolean {
        return getMissingPermissions().isEmpty()
    }

    fun areBluetoothPermissionsGranted(): Boolean {
        return getMissingBluetoothPermissions().isEmpty()
    }

    private fun getMissingBluetoothPermissions() = getBluetoothPermissions()
        .filter(::isPermissionDenied)

    /**
     * When isAtLeastS is true, BLUETOOTH_SCAN is added to the two older Bluetooth permissions.
     */
    private fun getBluetoothPermissions() = when {
        buildManager.isAtLeastS() -> listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN)
        else -> listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

    fun getMissingPermissions() = getRequiredPermissions()
        .filter(::isPermissionDenied)

    /**
     * Branches are tried in order, so the S set wins even if isDefaultSupported is also true, and
     * only that set adds coarse location. When isAtLeastS is false but isDefaultSupported is true,
     * three permissions are required.
     */
    fun getRequiredPermissions() = when {
        buildManager.isAtLeastS() -> getFullLocationPermissions()
        buildManager.isDefaultSupported() -> getBackgroundLocationPermissions()
        else -> getFineLocationPermissions()
    }

    private fun getFullLocationPermissions() = listOf(
        Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    private fun getFineLocationPermissions() = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    private fun getBackgroundLocationPermissions() = listOf(
        Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )


    /**
     * Only an exact PERMISSION_DENIED counts as missing; any other result is treated as granted.
     */
    private fun isPermissionDenied(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(
            application, permission
        ) == PackageManager.PERMISSION_DENIED
    }
}
