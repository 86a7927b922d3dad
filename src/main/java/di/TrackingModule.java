package di;

/**
 * The tracking bindings: the Play services location clients, the sleep and wake-up policy, the
 * session machine and the acceleration tracker, as ProviderModule makes them.
 */
public final class TrackingModule extends ProviderModule {
}
