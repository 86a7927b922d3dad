/*
 * Dagger factory that returns the system ConnectivityManager: get() reads the Application from its
 * provider, and SystemServiceModule looks up the service through ContextCompat.getSystemService.
 */
package di;

import android.app.Application;
import android.net.ConnectivityManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The system's ConnectivityManager.
 */
public final class ConnectivityManagerFactory implements Factory<ConnectivityManager> {
    private final SystemServiceModule module;
    private final Provider<Application> application;

    public ConnectivityManagerFactory(SystemServiceModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public ConnectivityManager get() {
        // Nothing is cached here, so every get() repeats the service lookup against the current
        // Application.
        return module.provideConnectivityManager(application.get());
    }

    public static ConnectivityManagerFactory create(SystemServiceModule module, Provider<Application> application) {
        return new ConnectivityManagerFactory(module, application);
    }
}
