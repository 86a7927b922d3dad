package dispatch;

import app.dispatch.DispatcherProvider;
import dagger.internal.Factory;
import messaging.Messenger;
import org.greenrobot.eventbus.EventBus;

/**
 * The coroutine contexts, with the messenger that sends the tracker's status messages.
 */
public final class DispatcherProviderFactory implements Factory<DispatcherProvider> {
    public DispatcherProviderFactory() {
    }

    @Override
    public DispatcherProvider get() {
        return new Messenger(EventBus.getDefault());
    }

    public static DispatcherProviderFactory create() {
        return new DispatcherProviderFactory();
    }
}
