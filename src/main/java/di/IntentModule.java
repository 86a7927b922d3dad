package di;

/**
 * The broadcast intents and filters the tracker registers, as PendingIntentFactory makes them.
 */
public final class IntentModule extends PendingIntentFactory {
}
