/*
 * Static holder that sets the receiver's two members through its setters, one method for the
 * extractor and one for the event sink; the private constructor keeps it from being instantiated.
 */
package activity;

import de.solvaren.tracker.internal.tracking.activity.ActivityTransitionReceiver;
import events.EventSink;

/**
 * Fills the activity transition receiver.
 */
public final class ActivityTransitionReceiverInjector {
    private ActivityTransitionReceiverInjector() {
    }

    public static void injectActivityTransitionExtractor(ActivityTransitionReceiver instance, ActivityTransitionExtractor value) {
        instance.setActivityTransitionExtractor(value);
    }

    public static void injectEventSink(ActivityTransitionReceiver instance, EventSink value) {
        instance.setEventSink(value);
    }
}
