/*
 * Dagger factory that returns the battery IntentFilter by calling
 * IntentModule.batteryChangedFilter() on each get(), with nothing kept between calls.
 */
package di;

import android.content.IntentFilter;
import dagger.internal.Factory;

/**
 * The filter of the battery broadcast.
 */
public final class BatteryIntentFilterFactory implements Factory<IntentFilter> {
    private final IntentModule module;

    public BatteryIntentFilterFactory(IntentModule module) {
        this.module = module;
    }

    @Override
    public IntentFilter get() {
        return module.batteryChangedFilter();
    }

    public static BatteryIntentFilterFactory create(IntentModule module) {
        return new BatteryIntentFilterFactory(module);
    }
}
