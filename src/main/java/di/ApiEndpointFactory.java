/*
 * Dagger factory that returns NetworkModule's TrackerApi on each get(); it needs no other
 * dependency and holds no instance itself.
 */
package di;

import dagger.internal.Factory;
import transmission.TrackerApi;

/**
 * The upload server's API.
 */
public final class ApiEndpointFactory implements Factory<TrackerApi> {
    private final NetworkModule module;

    public ApiEndpointFactory(NetworkModule module) {
        this.module = module;
    }

    @Override
    public TrackerApi get() {
        return module.provideTrackerApi();
    }

    public static ApiEndpointFactory create(NetworkModule module) {
        return new ApiEndpointFactory(module);
    }
}
