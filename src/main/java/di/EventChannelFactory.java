/*
 * Dagger factory that returns the EventBus from AppModule.provideEventBus(); whether calls share
 * one bus is decided by the module, since this class keeps none.
 */
package di;

import dagger.internal.Factory;
import org.greenrobot.eventbus.EventBus;

/**
 * The tracker's own event bus.
 */
public final class EventChannelFactory implements Factory<EventBus> {
    private final AppModule module;

    public EventChannelFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public EventBus get() {
        return module.provideEventBus();
    }

    public static EventChannelFactory create(AppModule module) {
        return new EventChannelFactory(module);
    }
}
