/*
 * Dagger factory for the event repository: get() passes the database from its provider and a
 * freshly built DispatcherProvider to AppModule.provideTrackerRepository.
 */
package di;

import app.dispatch.DispatcherProvider;
import dagger.internal.Factory;
import database.TrackerDatabase;
import javax.inject.Provider;
import repository.EventRepository;
import time.TimeProvider;

/**
 * The stored events: insert, load and delete.
 */
public final class EventDaoFactory implements Factory<EventRepository> {
    private final AppModule module;
    private final Provider<TrackerDatabase> database;
    private final Provider<TimeProvider> timeProvider;

    public EventDaoFactory(AppModule module, Provider<TrackerDatabase> database, Provider<TimeProvider> timeProvider) {
        this.module = module;
        this.database = database;
        this.timeProvider = timeProvider;
    }

    @Override
    public EventRepository get() {
        // The DispatcherProvider is created here on each call, so every repository built by this
        // factory receives a distinct instance.
        return module.provideTrackerRepository(database.get(), new DispatcherProvider());
    }

    public static EventDaoFactory create(AppModule module, Provider<TrackerDatabase> database, Provider<TimeProvider> timeProvider) {
        return new EventDaoFactory(module, database, timeProvider);
    }
}
