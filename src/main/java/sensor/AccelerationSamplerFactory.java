/*
 * Supplies Dagger with a new EventDownsampling on every get call. The constructor takes nothing,
 * and create is its static equivalent.
 */
package sensor;

import dagger.internal.Factory;
import downsampling.EventDownsampling;

/**
 * Reduces acceleration samples.
 */
public final class AccelerationSamplerFactory implements Factory<EventDownsampling> {
    public AccelerationSamplerFactory() {
    }

    @Override
    public EventDownsampling get() {
        return new EventDownsampling();
    }

    public static AccelerationSamplerFactory create() {
        return new AccelerationSamplerFactory();
    }
}
