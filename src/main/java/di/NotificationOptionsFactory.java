/*
 * Dagger factory that wraps AppModule's Application in NotificationManagerCompat.from on each
 * get(), taking the Application straight from the module rather than through a provider.
 */
package di;

import androidx.core.app.NotificationManagerCompat;
import dagger.internal.Factory;

/**
 * Where the app's notification settings are read.
 */
public final class NotificationOptionsFactory implements Factory<NotificationManagerCompat> {
    private final AppModule module;

    public NotificationOptionsFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public NotificationManagerCompat get() {
        return NotificationManagerCompat.from(module.getApplication());
    }

    public static NotificationOptionsFactory create(AppModule module) {
        return new NotificationOptionsFactory(module);
    }
}
