/*
 * Supplies a NotificationManagerCompat to Dagger by passing each request to a
 * NotificationOptionsFactory. Whether callers share one instance or get a new one is decided by
 * that factory.
 */
package manager;

import android.app.Application;
import androidx.core.app.NotificationManagerCompat;
import dagger.internal.Factory;
import di.NotificationOptionsFactory;
import javax.inject.Provider;

/**
 * Tells whether the app may show notifications.
 */
public final class NotificationSettingsCheckerFactory implements Factory<NotificationManagerCompat> {
    private final Provider<Application> application;
    /**
     * This is held as the factory object itself rather than a Provider, so get calls straight into
     * it on every request.
     */
    private final NotificationOptionsFactory notificationOptions;

    public NotificationSettingsCheckerFactory(Provider<Application> application, NotificationOptionsFactory notificationOptions) {
        this.application = application;
        this.notificationOptions = notificationOptions;
    }

    @Override
    public NotificationManagerCompat get() {
        return notificationOptions.get();
    }

    public static NotificationSettingsCheckerFactory create(Provider<Application> application, NotificationOptionsFactory notificationOptions) {
        return new NotificationSettingsCheckerFactory(application, notificationOptions);
    }
}
