/*
 * Supplies Dagger with the device's current power-save flag.
 */
package power;

import android.os.PowerManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Whether the device saves power now.
 */
public final class PowerSaveModeCheckerFactory implements Factory<Boolean> {
    private final Provider<PowerManager> powerManager;

    public PowerSaveModeCheckerFactory(Provider<PowerManager> powerManager) {
        this.powerManager = powerManager;
    }

    @Override
    public Boolean get() {
        // No value is cached here. Every get asks the PowerManager again, so each call reflects
        // power-save mode at that moment.
        return powerManager.get().isPowerSaveMode();
    }

    public static PowerSaveModeCheckerFactory create(Provider<PowerManager> powerManager) {
        return new PowerSaveModeCheckerFactory(powerManager);
    }
}
