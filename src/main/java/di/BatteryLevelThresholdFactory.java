package di;

import dagger.internal.Factory;

/**
 * The battery level, in percent, below which the battery counts as low.
 */
public final class BatteryLevelThresholdFactory implements Factory<Integer> {
    private final AppModule module;

    public BatteryLevelThresholdFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Integer get() {
        return 15;
    }

    public static BatteryLevelThresholdFactory create(AppModule module) {
        return new BatteryLevelThresholdFactory(module);
    }
}
