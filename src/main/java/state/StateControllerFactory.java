/*
 * Supplies Dagger with a StateController. Each get call builds a new controller from the state
 * machine, the SessionMachine, the persisted Session and the WakeUpModule that the providers
 * return. create is a static equivalent of the constructor.
 */
package state;

import app.location.StatusManager;
import app.tracking.lifecycle.StateController;
import dagger.internal.Factory;
import javax.inject.Provider;
import power.WakeUpModule;
import session.Session;
import session.state.SessionMachine;
import settings.LocationSettings;

/**
 * Turns tracking on and off.
 */
public final class StateControllerFactory implements Factory<StateController> {
    /**
     * This is state.StateMachine from this package, not the session.state class with the same
     * name.
     */
    private final Provider<StateMachine> stateMachine;
    private final Provider<SessionMachine> trackingOptions;
    private final Provider<StatusManager> statusManager;
    private final Provider<Session> config;
    private final Provider<WakeUpModule> trackingPolicy;
    private final Provider<LocationSettings> locationSettings;

    public StateControllerFactory(Provider<StateMachine> stateMachine, Provider<SessionMachine> trackingOptions, Provider<StatusManager> statusManager, Provider<Session> config, Provider<WakeUpModule> trackingPolicy, Provider<LocationSettings> locationSettings) {
        this.stateMachine = stateMachine;
        this.trackingOptions = trackingOptions;
        this.statusManager = statusManager;
        this.config = config;
        this.trackingPolicy = trackingPolicy;
        this.locationSettings = locationSettings;
    }

    @Override
    public StateController get() {
        // All four providers are resolved here, so the controller holds fixed instances rather
        // than providers.
        return new StateController(stateMachine.get(), trackingOptions.get(), config.get(), trackingPolicy.get());
    }

    public static StateControllerFactory create(Provider<StateMachine> stateMachine, Provider<SessionMachine> trackingOptions, Provider<StatusManager> statusManager, Provider<Session> config, Provider<WakeUpModule> trackingPolicy, Provider<LocationSettings> locationSettings) {
        return new StateControllerFactory(stateMachine, trackingOptions, statusManager, config, trackingPolicy, locationSettings);
    }
}
