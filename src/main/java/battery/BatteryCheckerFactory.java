/*
 * Dagger factory that builds a new BatteryChecker on each get(). The checker receives the
 * controller provider itself rather than an instance, so the controller is looked up only when
 * createDeviceSettings() runs.
 */
package battery;

import android.app.Application;
import api.MotionTagController;
import app.location.PermissionChecker;
import dagger.internal.Factory;
import javax.inject.Provider;
import manager.BatterySettingsManager;

/**
 * Reads the battery state.
 */
public final class BatteryCheckerFactory implements Factory<BatteryChecker> {
    private final Provider<Application> application;
    private final Provider<BatterySettingsManager> batterySettingsManager;
    private final Provider<PermissionChecker> permissionChecker;
    /**
     * Provider of the controller whose wifi-only flag goes into SDKSettings.
     */
    private final Provider<MotionTagController> solvaRenController;

    public BatteryCheckerFactory(Provider<Application> application, Provider<BatterySettingsManager> batterySettingsManager, Provider<PermissionChecker> permissionChecker, Provider<MotionTagController> solvaRenController) {
        this.application = application;
        this.batterySettingsManager = batterySettingsManager;
        this.permissionChecker = permissionChecker;
        this.solvaRenController = solvaRenController;
    }

    @Override
    public BatteryChecker get() {
        // Passing the Provider defers getting the controller, so building the checker does not
        // build the controller.
        return new BatteryChecker(solvaRenController);
    }

    public static BatteryCheckerFactory create(Provider<Application> application, Provider<BatterySettingsManager> batterySettingsManager, Provider<PermissionChecker> permissionChecker, Provider<MotionTagController> solvaRenController) {
        return new BatteryCheckerFactory(application, batterySettingsManager, permissionChecker, solvaRenController);
    }
}
