/*
 * Supplies Dagger with a NotificationBuilder. create is a static equivalent of the constructor.
 */
package notification;

import android.app.NotificationManager;
import app.exit.BuildVersionChecks;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Holds the foreground service's notification.
 */
public final class NotificationBuilderFactory implements Factory<NotificationBuilder> {
    private final Provider<NotificationManager> notificationManager;
    private final Provider<BuildVersionChecks> buildVersion;

    public NotificationBuilderFactory(Provider<NotificationManager> notificationManager, Provider<BuildVersionChecks> buildVersion) {
        this.notificationManager = notificationManager;
        this.buildVersion = buildVersion;
    }

    @Override
    public NotificationBuilder get() {
        // Every call returns a new, separate holder whose notification is null until a caller
        // assigns one. Its id comes from the NotificationBuilder class itself.
        return new NotificationBuilder();
    }

    public static NotificationBuilderFactory create(Provider<NotificationManager> notificationManager, Provider<BuildVersionChecks> buildVersion) {
        return new NotificationBuilderFactory(notificationManager, buildVersion);
    }
}
