/*
 * Dagger factory that hands out the Application that AppModule holds, asking the module again on
 * each get() and caching nothing.
 */
package di;

import android.app.Application;
import dagger.internal.Factory;

/**
 * The application the tracker runs in.
 */
public final class ApplicationFactory implements Factory<Application> {
    private final AppModule module;

    public ApplicationFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Application get() {
        return module.getApplication();
    }

    public static ApplicationFactory create(AppModule module) {
        return new ApplicationFactory(module);
    }
}
