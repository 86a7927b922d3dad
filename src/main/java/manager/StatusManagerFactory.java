/*
 * Supplies Dagger with a StatusManager. Each get call builds a new one from the permission
 * checker, the location-service checker, the state controller and the debugger.
 */
package manager;

import app.location.PermissionChecker;
import app.location.StatusManager;
import app.tracking.lifecycle.StateController;
import dagger.internal.Factory;
import debug.Debugger;
import javax.inject.Provider;
import session.Session;

/**
 * Whether tracking can run.
 */
public final class StatusManagerFactory implements Factory<StatusManager> {
    private final Provider<PermissionChecker> permissionChecker;
    private final Provider<LocationServiceChecker> locationServiceChecker;
    private final Provider<StateController> stateController;
    private final Provider<Session> config;
    private final Provider<Debugger> debugger;

    public StatusManagerFactory(Provider<PermissionChecker> permissionChecker, Provider<LocationServiceChecker> locationServiceChecker, Provider<StateController> stateController, Provider<Session> config, Provider<Debugger> debugger) {
        this.permissionChecker = permissionChecker;
        this.locationServiceChecker = locationServiceChecker;
        this.stateController = stateController;
        this.config = config;
        this.debugger = debugger;
    }

    @Override
    public StatusManager get() {
        // The PermissionChecker, LocationServiceChecker and Debugger are resolved now. The
        // StateController provider is passed on unresolved, so the StatusManager gets a controller
        // only when it calls get on that provider itself.
        return new StatusManager(permissionChecker.get(), locationServiceChecker.get(), stateController, debugger.get());
    }

    public static StatusManagerFactory create(Provider<PermissionChecker> permissionChecker, Provider<LocationServiceChecker> locationServiceChecker, Provider<StateController> stateController, Provider<Session> config, Provider<Debugger> debugger) {
        return new StatusManagerFactory(permissionChecker, locationServiceChecker, stateController, config, debugger);
    }
}
