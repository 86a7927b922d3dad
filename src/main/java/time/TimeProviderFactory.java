/*
 * Hands out a brand-new TimeProvider on every get() and needs no dependencies. create() just
 * returns a new factory.
 */
package time;

import dagger.internal.Factory;

/**
 * A new clock on each get().
 */
public final class TimeProviderFactory implements Factory<TimeProvider> {
    public TimeProviderFactory() {
    }

    @Override
    public TimeProvider get() {
        return new TimeProvider();
    }

    public static TimeProviderFactory create() {
        return new TimeProviderFactory();
    }
}
