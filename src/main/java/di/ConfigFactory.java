/*
 * Dagger factory that supplies the Session by calling AppModule's provideSessionStore() on each
 * get(); the factory keeps no Session itself.
 */
package di;

import dagger.internal.Factory;
import session.Session;

/**
 * The tracker's persisted session: its token, ids and state.
 */
public final class ConfigFactory implements Factory<Session> {
    private final AppModule module;

    public ConfigFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Session get() {
        return module.provideSessionStore();
    }

    public static ConfigFactory create(AppModule module) {
        return new ConfigFactory(module);
    }
}
