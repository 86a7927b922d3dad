/*
 * Dagger factory for the TelephonyManager binding: each get takes the Application from its
 * provider at that call and passes it to the SystemServiceModule's provideTelephonyManager, and
 * create only wraps the constructor.
 */
package di;

import android.app.Application;
import android.telephony.TelephonyManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The system's TelephonyManager.
 */
public final class TelephonyManagerFactory implements Factory<TelephonyManager> {
    private final SystemServiceModule module;
    private final Provider<Application> application;

    public TelephonyManagerFactory(SystemServiceModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public TelephonyManager get() {
        // Nothing is cached here, so whether callers share one manager depends on the module's
        // method.
        return module.provideTelephonyManager(application.get());
    }

    public static TelephonyManagerFactory create(SystemServiceModule module, Provider<Application> application) {
        return new TelephonyManagerFactory(module, application);
    }
}
