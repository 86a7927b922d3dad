/*
 * Supplies Dagger with a LocationServiceChecker. Each get call builds a new checker around the
 * LocationManager that its provider returns, and create is a static equivalent of the constructor.
 */
package manager;

import android.location.LocationManager;
import dagger.internal.Factory;
import java.util.List;
import javax.inject.Provider;

/**
 * Whether the location service is on.
 */
public final class LocationServiceCheckerFactory implements Factory<LocationServiceChecker> {
    private final Provider<LocationManager> locationManager;
    private final Provider<List<String>> locationProviderNames;

    public LocationServiceCheckerFactory(Provider<LocationManager> locationManager, Provider<List<String>> locationProviderNames) {
        this.locationManager = locationManager;
        this.locationProviderNames = locationProviderNames;
    }

    @Override
    public LocationServiceChecker get() {
        // The LocationManager provider is resolved on every call, so each checker wraps whatever
        // instance that provider hands out at that moment.
        return new LocationServiceChecker(locationManager.get());
    }

    public static LocationServiceCheckerFactory create(Provider<LocationManager> locationManager, Provider<List<String>> locationProviderNames) {
        return new LocationServiceCheckerFactory(locationManager, locationProviderNames);
    }
}
