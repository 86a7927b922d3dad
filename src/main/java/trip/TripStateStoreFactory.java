/*
 * Supplies the private SharedPreferences file for trip state, opened through the application held
 * by TrackerStorage. Each get() opens the file by the same fixed name. Android returns one shared
 * object per name within a process, so every caller reads and writes the same store.
 */
package trip;

import android.content.Context;
import android.content.SharedPreferences;
import dagger.internal.Factory;
import javax.inject.Provider;
import storage.TrackerStorage;

/**
 * Where the trip tracker keeps its state.
 */
public final class TripStateStoreFactory implements Factory<SharedPreferences> {
    private final Provider<TrackerStorage> trackerStorage;

    public TripStateStoreFactory(Provider<TrackerStorage> trackerStorage) {
        this.trackerStorage = trackerStorage;
    }

    @Override
    public SharedPreferences get() {
        return trackerStorage.get().getApplication().getSharedPreferences("solvaren_trip", Context.MODE_PRIVATE);
    }

    public static TripStateStoreFactory create(Provider<TrackerStorage> trackerStorage) {
        return new TripStateStoreFactory(trackerStorage);
    }
}
