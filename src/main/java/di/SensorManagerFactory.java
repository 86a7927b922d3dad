/*
 * Dagger factory that returns the system SensorManager for the Application read from its provider,
 * through SystemServiceModule's ContextCompat lookup, on each get().
 */
package di;

import android.app.Application;
import android.hardware.SensorManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The system's SensorManager.
 */
public final class SensorManagerFactory implements Factory<SensorManager> {
    private final SystemServiceModule module;
    private final Provider<Application> application;

    public SensorManagerFactory(SystemServiceModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public SensorManager get() {
        // The factory keeps no instance, so the lookup is repeated per call.
        return module.provideSensorManager(application.get());
    }

    public static SensorManagerFactory create(SystemServiceModule module, Provider<Application> application) {
        return new SensorManagerFactory(module, application);
    }
}
