/*
 * Static member-injection helpers that hand each dependency to the StateForegroundService through
 * a setter. NotificationBuilder goes to setNotificationServiceManager, TrackerStorage to
 * setTimeController and OnDemandServiceStartScheduler to setOnDemandServiceStartWorkManager.
 */
package foreground;

import de.solvaren.tracker.internal.services.state.StateForegroundService;
import notification.NotificationBuilder;
import storage.TrackerStorage;
import work.OnDemandServiceStartScheduler;

/**
 * Fills the foreground service.
 */
public final class StateForegroundServiceInjector {
    private StateForegroundServiceInjector() {
    }

    public static void injectNotificationBuilder(StateForegroundService instance, NotificationBuilder value) {
        instance.setNotificationServiceManager(value);
    }

    public static void injectTrackerStorage(StateForegroundService instance, TrackerStorage value) {
        instance.setTimeController(value);
    }

    public static void injectOnDemandServiceStartScheduler(StateForegroundService instance, OnDemandServiceStartScheduler value) {
        instance.setOnDemandServiceStartWorkManager(value);
    }
}
