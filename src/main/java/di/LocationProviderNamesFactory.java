/*
 * Dagger factory that returns SystemServiceModule's list of location provider names: GPS followed
 * by network, in that order.
 */
package di;

import dagger.internal.Factory;
import java.util.List;

/**
 * The location providers the tracker uses.
 */
public final class LocationProviderNamesFactory implements Factory<List<String>> {
    private final SystemServiceModule module;

    public LocationProviderNamesFactory(SystemServiceModule module) {
        this.module = module;
    }

    @Override
    public List<String> get() {
        // The module builds a new list on every call, so callers do not share one instance.
        return module.provideLocationProviderNames();
    }

    public static LocationProviderNamesFactory create(SystemServiceModule module) {
        return new LocationProviderNamesFactory(module);
    }
}
