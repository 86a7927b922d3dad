package manager

import android.location.LocationManager
import app.location.LocationSettingsResolver
import app.location.SettingsClientProvider

/**
 * Whether the device's location service is on.
 */
class LocationServiceChecker(locationManager: LocationManager) :
    LocationSettingsResolver(locationManager, SettingsClientProvider())
