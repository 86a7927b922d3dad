/*
 * Builds a BatteryCheckerScheduler around the WorkManager its provider returns. Each get() makes a
 * new scheduler. Schedulers act through one unique work name, though, so any two of them schedule
 * and cancel the same job.
 */
package work;

import androidx.work.WorkManager;
import battery.BatteryChecker;
import dagger.internal.Factory;
import javax.inject.Provider;
import session.Session;

/**
 * Schedules the BatteryChecker worker.
 */
public final class BatteryCheckerSchedulerFactory implements Factory<BatteryCheckerScheduler> {
    private final Provider<Session> config;
    private final Provider<WorkManager> workManager;

    public BatteryCheckerSchedulerFactory(Provider<Session> config, Provider<WorkManager> workManager) {
        this.config = config;
        this.workManager = workManager;
    }

    @Override
    public BatteryCheckerScheduler get() {
        return new BatteryCheckerScheduler(workManager.get());
    }

    public static BatteryCheckerSchedulerFactory create(Provider<Session> config, Provider<WorkManager> workManager) {
        return new BatteryCheckerSchedulerFactory(config, workManager);
    }
}
