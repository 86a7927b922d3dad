/*
 * Dagger factory that returns the system PowerManager by passing the Application from its provider
 * to SystemServiceModule.providePowerManager on each get(), caching nothing.
 */
package di;

import android.app.Application;
import android.os.PowerManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The system's PowerManager.
 */
public final class PowerManagerFactory implements Factory<PowerManager> {
    private final SystemServiceModule module;
    private final Provider<Application> application;

    public PowerManagerFactory(SystemServiceModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public PowerManager get() {
        // Every call repeats the lookup against the current Application value.
        return module.providePowerManager(application.get());
    }

    public static PowerManagerFactory create(SystemServiceModule module, Provider<Application> application) {
        return new PowerManagerFactory(module, application);
    }
}
