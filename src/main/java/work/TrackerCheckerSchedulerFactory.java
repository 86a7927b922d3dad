/*
 * Dagger factory for TrackerCheckerScheduler. It stores its two providers, and every get() call
 * resolves WorkManager and returns a new scheduler, so no instance is shared between callers.
 */
package work;

import androidx.work.WorkManager;
import dagger.internal.Factory;
import javax.inject.Provider;
import session.Session;

/**
 * Schedules the TrackerChecker worker.
 */
public final class TrackerCheckerSchedulerFactory implements Factory<TrackerCheckerScheduler> {
    private final Provider<Session> config;
    private final Provider<WorkManager> workManager;

    public TrackerCheckerSchedulerFactory(Provider<Session> config, Provider<WorkManager> workManager) {
        this.config = config;
        this.workManager = workManager;
    }

    @Override
    public TrackerCheckerScheduler get() {
        return new TrackerCheckerScheduler(workManager.get());
    }

    /**
     * Static equivalent of the constructor.
     */
    public static TrackerCheckerSchedulerFactory create(Provider<Session> config, Provider<WorkManager> workManager) {
        return new TrackerCheckerSchedulerFactory(config, workManager);
    }
}
