/*
 * Dagger factory with no dependencies. Each get returns a new GeofenceEventExtractor, which has no
 * fields, and create only wraps the constructor.
 */
package geofence;

import dagger.internal.Factory;

/**
 * Reads geofence broadcasts.
 */
public final class GeofenceEventExtractorFactory implements Factory<GeofenceEventExtractor> {
    public GeofenceEventExtractorFactory() {
    }

    @Override
    public GeofenceEventExtractor get() {
        return new GeofenceEventExtractor();
    }

    public static GeofenceEventExtractorFactory create() {
        return new GeofenceEventExtractorFactory();
    }
}
