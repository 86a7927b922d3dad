/*
 * Dagger factory for the SessionMachine binding: get calls the TrackingModule's
 * provideSessionMachine each time, so whether callers share one machine depends on that method;
 * create only wraps the constructor.
 */
package di;

import dagger.internal.Factory;
import session.state.SessionMachine;

/**
 * The session machine.
 */
public final class TrackingOptionsFactory implements Factory<SessionMachine> {
    private final TrackingModule module;

    public TrackingOptionsFactory(TrackingModule module) {
        this.module = module;
    }

    @Override
    public SessionMachine get() {
        return module.provideSessionMachine();
    }

    public static TrackingOptionsFactory create(TrackingModule module) {
        return new TrackingOptionsFactory(module);
    }
}
