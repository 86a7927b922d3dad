/*
 * Dagger factory for the PendingIntent that geofence transitions go to: get() passes the
 * Application and BuildVersionChecks to IntentModule.createGeofenceIntent, mirroring the activity
 * transition factory but with the geofence method.
 */
package di;

import android.app.Application;
import android.app.PendingIntent;
import app.exit.BuildVersionChecks;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The broadcast that geofence triggers are delivered to.
 */
public final class GeofencePendingIntentFactory implements Factory<PendingIntent> {
    private final IntentModule module;
    private final Provider<Application> application;
    private final Provider<BuildVersionChecks> buildVersion;

    public GeofencePendingIntentFactory(IntentModule module, Provider<Application> application, Provider<BuildVersionChecks> buildVersion) {
        this.module = module;
        this.application = application;
        this.buildVersion = buildVersion;
    }

    @Override
    public PendingIntent get() {
        // Inputs are read fresh from the providers each call; the module decides the intent's
        // target and flags.
        return module.createGeofenceIntent(application.get(), buildVersion.get());
    }

    public static GeofencePendingIntentFactory create(IntentModule module, Provider<Application> application, Provider<BuildVersionChecks> buildVersion) {
        return new GeofencePendingIntentFactory(module, application, buildVersion);
    }
}
