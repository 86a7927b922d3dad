/*
 * Dagger factory that builds a new BatterySettingsManager on every get, taking the Application and
 * the PowerManager from their providers at that call.
 */
package manager;

import android.app.Application;
import android.os.PowerManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The device's power settings.
 */
public final class BatterySettingsManagerFactory implements Factory<BatterySettingsManager> {
    private final Provider<Application> application;
    private final Provider<PowerManager> powerManager;

    public BatterySettingsManagerFactory(Provider<Application> application, Provider<PowerManager> powerManager) {
        this.application = application;
        this.powerManager = powerManager;
    }

    @Override
    public BatterySettingsManager get() {
        // The Application supplies the package name that the manager checks for the battery
        // optimization exemption.
        return new BatterySettingsManager(application.get(), powerManager.get());
    }

    public static BatterySettingsManagerFactory create(Provider<Application> application, Provider<PowerManager> powerManager) {
        return new BatterySettingsManagerFactory(application, powerManager);
    }
}
