/*
 * Creates a new AsyncTimer on every get(), each with its own newly constructed DispatcherProvider,
 * so no two timers share a dispatcher provider. create() wraps the constructor with the same
 * argument.
 */
package timer;

import app.dispatch.DispatcherProvider;
import app.timer.AsyncTimer;
import dagger.internal.Factory;
import javax.inject.Provider;
import time.TimeProvider;

/**
 * A new timer for each caller.
 */
public final class TimerFactory implements Factory<AsyncTimer> {
    private final Provider<TimeProvider> timeProvider;

    public TimerFactory(Provider<TimeProvider> timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    public AsyncTimer get() {
        return new AsyncTimer(new DispatcherProvider());
    }

    public static TimerFactory create(Provider<TimeProvider> timeProvider) {
        return new TimerFactory(timeProvider);
    }
}
