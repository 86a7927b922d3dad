/*
 * Dagger factory that returns the system LocationManager by passing the Application from its
 * provider to SystemServiceModule on each get().
 */
package di;

import android.app.Application;
import android.location.LocationManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The system's LocationManager.
 */
public final class LocationManagerFactory implements Factory<LocationManager> {
    private final SystemServiceModule module;
    private final Provider<Application> application;

    public LocationManagerFactory(SystemServiceModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public LocationManager get() {
        // The module's lookup result, null included, is handed on as is.
        return module.provideLocationManager(application.get());
    }

    public static LocationManagerFactory create(SystemServiceModule module, Provider<Application> application) {
        return new LocationManagerFactory(module, application);
    }
}
