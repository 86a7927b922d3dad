/*
 * Dagger factory that builds a new ForegroundServiceLauncher on every get. It takes the
 * Application and the Debugger from their providers and the service intent from the
 * ServiceStarterFactory's get, all at that call.
 */
package foreground;

import android.app.Application;
import dagger.internal.Factory;
import debug.Debugger;
import javax.inject.Provider;
import service.ServiceStarterFactory;

/**
 * Starts and stops the foreground service.
 */
public final class ForegroundServiceLauncherFactory implements Factory<ForegroundServiceLauncher> {
    private final Provider<Application> application;
    private final Provider<Debugger> debugger;
    private final ServiceStarterFactory serviceStarter;

    public ForegroundServiceLauncherFactory(Provider<Application> application, Provider<Debugger> debugger, ServiceStarterFactory serviceStarter) {
        this.application = application;
        this.debugger = debugger;
        this.serviceStarter = serviceStarter;
    }

    @Override
    public ForegroundServiceLauncher get() {
        // The Debugger goes where the launcher takes its EventLogger. serviceStarter is held as
        // the factory itself, not as a Provider, but it is still asked again on each get.
        return new ForegroundServiceLauncher(application.get(), debugger.get(), serviceStarter.get());
    }

    public static ForegroundServiceLauncherFactory create(Provider<Application> application, Provider<Debugger> debugger, ServiceStarterFactory serviceStarter) {
        return new ForegroundServiceLauncherFactory(application, debugger, serviceStarter);
    }
}
