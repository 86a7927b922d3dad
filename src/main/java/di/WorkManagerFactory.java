/*
 * Dagger factory for WorkManager: each get takes the Application from its provider and passes it
 * to the AppModule's provideWorkManager, which decides which instance comes back.
 */
package di;

import android.app.Application;
import androidx.work.WorkManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The process-wide WorkManager.
 */
public final class WorkManagerFactory implements Factory<WorkManager> {
    private final AppModule module;
    private final Provider<Application> application;

    public WorkManagerFactory(AppModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public WorkManager get() {
        // No instance is held here, so repeated gets call the module again.
        return module.provideWorkManager(application.get());
    }

    public static WorkManagerFactory create(AppModule module, Provider<Application> application) {
        return new WorkManagerFactory(module, application);
    }
}
