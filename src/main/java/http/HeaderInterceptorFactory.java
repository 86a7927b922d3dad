/*
 * Dagger factory that builds a new SessionIdGenerator on every get from the Session its provider
 * returns at that call; create only wraps the constructor.
 */
package http;

import dagger.internal.Factory;
import identity.SessionIdGenerator;
import javax.inject.Provider;
import session.Session;

/**
 * The ids sent with each upload.
 */
public final class HeaderInterceptorFactory implements Factory<SessionIdGenerator> {
    private final Provider<Session> config;

    public HeaderInterceptorFactory(Provider<Session> config) {
        this.config = config;
    }

    @Override
    public SessionIdGenerator get() {
        return new SessionIdGenerator(config.get());
    }

    public static HeaderInterceptorFactory create(Provider<Session> config) {
        return new HeaderInterceptorFactory(config);
    }
}
