/*
 * Supplies Dagger with a PermissionChecker. Each get call builds a new checker from the
 * Application and the BuildVersionChecks that the providers return.
 */
package manager;

import android.app.Application;
import app.exit.BuildVersionChecks;
import app.location.PermissionChecker;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Checks the tracker's permissions.
 */
public final class PermissionCheckerFactory implements Factory<PermissionChecker> {
    private final Provider<Application> application;
    private final Provider<BuildVersionChecks> buildVersion;

    public PermissionCheckerFactory(Provider<Application> application, Provider<BuildVersionChecks> buildVersion) {
        this.application = application;
        this.buildVersion = buildVersion;
    }

    @Override
    public PermissionChecker get() {
        // Both providers are resolved on each call, so no PermissionChecker is shared between two
        // get calls made here.
        return new PermissionChecker(application.get(), buildVersion.get());
    }

    public static PermissionCheckerFactory create(Provider<Application> application, Provider<BuildVersionChecks> buildVersion) {
        return new PermissionCheckerFactory(application, buildVersion);
    }
}
