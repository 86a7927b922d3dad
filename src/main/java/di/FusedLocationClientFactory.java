/*
 * Dagger factory that gets the FusedLocationProviderClient from TrackingModule for the Application
 * read from its provider on each get().
 */
package di;

import android.app.Application;
import com.google.android.gms.location.FusedLocationProviderClient;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The location client.
 */
public final class FusedLocationClientFactory implements Factory<FusedLocationProviderClient> {
    private final TrackingModule module;
    private final Provider<Application> application;

    public FusedLocationClientFactory(TrackingModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public FusedLocationProviderClient get() {
        // No client is cached here; a second get() asks the module again, and whatever it returns
        // is passed through.
        return module.provideFusedLocationClient(application.get());
    }

    public static FusedLocationClientFactory create(TrackingModule module, Provider<Application> application) {
        return new FusedLocationClientFactory(module, application);
    }
}
