/*
 * Dagger factory for EventBatchTransmitterScheduler. The constructor and create only store the two
 * providers. Each get() call resolves the WorkManager provider and returns a new scheduler built
 * on it, so nothing is cached between calls.
 */
package work;

import androidx.work.WorkManager;
import dagger.internal.Factory;
import javax.inject.Provider;
import session.Session;

/**
 * Schedules the EventBatchTransmitter worker.
 */
public final class EventBatchTransmitterSchedulerFactory implements Factory<EventBatchTransmitterScheduler> {
    private final Provider<Session> config;
    private final Provider<WorkManager> workManager;

    public EventBatchTransmitterSchedulerFactory(Provider<Session> config, Provider<WorkManager> workManager) {
        this.config = config;
        this.workManager = workManager;
    }

    @Override
    public EventBatchTransmitterScheduler get() {
        return new EventBatchTransmitterScheduler(workManager.get());
    }

    /**
     * Static equivalent of the constructor, for callers that build the factory without new.
     */
    public static EventBatchTransmitterSchedulerFactory create(Provider<Session> config, Provider<WorkManager> workManager) {
        return new EventBatchTransmitterSchedulerFactory(config, workManager);
    }
}
