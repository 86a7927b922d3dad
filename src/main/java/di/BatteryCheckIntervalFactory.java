/*
 * Dagger factory that supplies the battery check interval as a fixed value: get() returns 60,
 * which in minutes means one check per hour.
 */
package di;

import dagger.internal.Factory;

/**
 * The minutes between two battery checks.
 */
public final class BatteryCheckIntervalFactory implements Factory<Long> {
    private final AppModule module;

    public BatteryCheckIntervalFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Long get() {
        return 60L;
    }

    public static BatteryCheckIntervalFactory create(AppModule module) {
        return new BatteryCheckIntervalFactory(module);
    }
}
