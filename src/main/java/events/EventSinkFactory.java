/*
 * Dagger factory that wraps the EventBus from its provider in a new EventSink on every get, so two
 * gets give two sinks over whatever bus the provider returns each time.
 */
package events;

import dagger.internal.Factory;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

/**
 * The tracker's bus for its messages.
 */
public final class EventSinkFactory implements Factory<EventSink> {
    private final Provider<EventBus> eventChannel;

    public EventSinkFactory(Provider<EventBus> eventChannel) {
        this.eventChannel = eventChannel;
    }

    @Override
    public EventSink get() {
        return new EventSink(eventChannel.get());
    }

    public static EventSinkFactory create(Provider<EventBus> eventChannel) {
        return new EventSinkFactory(eventChannel);
    }
}
