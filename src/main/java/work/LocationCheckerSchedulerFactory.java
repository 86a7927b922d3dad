/*
 * Dagger factory for LocationCheckerScheduler. It stores its two providers, and every get() call
 * resolves WorkManager and returns a new scheduler, so each caller gets its own instance over what
 * the provider returns.
 */
package work;

import androidx.work.WorkManager;
import dagger.internal.Factory;
import javax.inject.Provider;
import session.Session;

/**
 * Schedules the LocationChecker worker.
 */
public final class LocationCheckerSchedulerFactory implements Factory<LocationCheckerScheduler> {
    private final Provider<Session> config;
    private final Provider<WorkManager> workManager;

    public LocationCheckerSchedulerFactory(Provider<Session> config, Provider<WorkManager> workManager) {
        this.config = config;
        this.workManager = workManager;
    }

    @Override
    public LocationCheckerScheduler get() {
        return new LocationCheckerScheduler(workManager.get());
    }

    /**
     * Static equivalent of the constructor.
     */
    public static LocationCheckerSchedulerFactory create(Provider<Session> config, Provider<WorkManager> workManager) {
        return new LocationCheckerSchedulerFactory(config, workManager);
    }
}
