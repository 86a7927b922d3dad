/*
 * Dagger factory that asks TrackingModule for a GeofencingClient tied to the Application, reading
 * the Application provider on each get() and caching nothing.
 */
package di;

import android.app.Application;
import com.google.android.gms.location.GeofencingClient;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The geofencing client.
 */
public final class GeofencingClientFactory implements Factory<GeofencingClient> {
    private final TrackingModule module;
    private final Provider<Application> application;

    public GeofencingClientFactory(TrackingModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public GeofencingClient get() {
        // Whatever the module returns, whether a new client per call or a shared one, is passed
        // through unchanged.
        return module.provideGeofencingClient(application.get());
    }

    public static GeofencingClientFactory create(TrackingModule module, Provider<Application> application) {
        return new GeofencingClientFactory(module, application);
    }
}
