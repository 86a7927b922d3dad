/*
 * Supplies Dagger with the Intent that targets the tracker's StateForegroundService.
 */
package service;

import android.app.Application;
import android.content.Intent;
import dagger.internal.Factory;
import de.solvaren.tracker.internal.services.state.StateForegroundService;
import javax.inject.Provider;
import power.PowerSaveModeCheckerFactory;

/**
 * The intent that starts the tracker's foreground service.
 */
public final class ServiceStarterFactory implements Factory<Intent> {
    private final Provider<Application> application;
    private final PowerSaveModeCheckerFactory powerSaveModeChecker;

    public ServiceStarterFactory(Provider<Application> application, PowerSaveModeCheckerFactory powerSaveModeChecker) {
        this.application = application;
        this.powerSaveModeChecker = powerSaveModeChecker;
    }

    @Override
    public Intent get() {
        // Builds an explicit intent from the application context and the service class, so only
        // that component can receive it. Every call returns a new Intent that carries no action
        // and no extras.
        return new Intent(application.get(), StateForegroundService.class);
    }

    public static ServiceStarterFactory create(Provider<Application> application, PowerSaveModeCheckerFactory powerSaveModeChecker) {
        return new ServiceStarterFactory(application, powerSaveModeChecker);
    }
}
