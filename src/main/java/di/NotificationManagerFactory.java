/*
 * Dagger factory that returns the system NotificationManager, looked up by SystemServiceModule
 * through ContextCompat.getSystemService for the Application read from its provider on each get().
 */
package di;

import android.app.Application;
import android.app.NotificationManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The system's NotificationManager.
 */
public final class NotificationManagerFactory implements Factory<NotificationManager> {
    private final SystemServiceModule module;
    private final Provider<Application> application;

    public NotificationManagerFactory(SystemServiceModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public NotificationManager get() {
        // Nothing is cached here, so every get() repeats the service lookup.
        return module.provideNotificationManager(application.get());
    }

    public static NotificationManagerFactory create(SystemServiceModule module, Provider<Application> application) {
        return new NotificationManagerFactory(module, application);
    }
}
