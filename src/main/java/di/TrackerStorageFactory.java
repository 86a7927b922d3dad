/*
 * Dagger factory that builds a new TrackerStorage on every get, from the Application the AppModule
 * returns at that call; create only wraps the constructor.
 */
package di;

import dagger.internal.Factory;
import storage.TrackerStorage;

/**
 * The tracker's clock and storage.
 */
public final class TrackerStorageFactory implements Factory<TrackerStorage> {
    private final AppModule module;

    public TrackerStorageFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public TrackerStorage get() {
        return new TrackerStorage(module.getApplication());
    }

    public static TrackerStorageFactory create(AppModule module) {
        return new TrackerStorageFactory(module);
    }
}
