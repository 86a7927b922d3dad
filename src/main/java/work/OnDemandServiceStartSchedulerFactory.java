/*
 * Dagger factory for OnDemandServiceStartScheduler with a single provider. Each get() call
 * resolves WorkManager and builds a new scheduler over it.
 */
package work;

import androidx.work.WorkManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Starts the foreground service from a worker.
 */
public final class OnDemandServiceStartSchedulerFactory implements Factory<OnDemandServiceStartScheduler> {
    private final Provider<WorkManager> workManager;

    public OnDemandServiceStartSchedulerFactory(Provider<WorkManager> workManager) {
        this.workManager = workManager;
    }

    @Override
    public OnDemandServiceStartScheduler get() {
        return new OnDemandServiceStartScheduler(workManager.get());
    }

    /**
     * Static equivalent of the constructor.
     */
    public static OnDemandServiceStartSchedulerFactory create(Provider<WorkManager> workManager) {
        return new OnDemandServiceStartSchedulerFactory(workManager);
    }
}
