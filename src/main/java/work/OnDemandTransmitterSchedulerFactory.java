/*
 * Dagger factory whose get() returns a new OnDemandTransmitterWorkManager over the resolved
 * WorkManager on every call. The create method is a static equivalent of the constructor.
 */
package work;

import androidx.work.WorkManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Starts an upload right away.
 */
public final class OnDemandTransmitterSchedulerFactory implements Factory<OnDemandTransmitterWorkManager> {
    private final Provider<WorkManager> workManager;

    public OnDemandTransmitterSchedulerFactory(Provider<WorkManager> workManager) {
        this.workManager = workManager;
    }

    @Override
    public OnDemandTransmitterWorkManager get() {
        // No instance is cached, so two get() calls give two separate wrappers around whatever the
        // provider returns.
        return new OnDemandTransmitterWorkManager(workManager.get());
    }

    public static OnDemandTransmitterSchedulerFactory create(Provider<WorkManager> workManager) {
        return new OnDemandTransmitterSchedulerFactory(workManager);
    }
}
