package device;

import android.app.ActivityManager;

import app.exit.ActivityManagerFactory;
import app.exit.BuildVersionChecks;

import events.EventLogger;

import javax.inject.Provider;

/**
 * Reads the reason the process last ended, through the process exit logger that
 * ActivityManagerFactory builds.
 */
public final class ExitReasonReaderFactory {
    private ExitReasonReaderFactory() {
    }

    public static ActivityManagerFactory create(Provider<ActivityManager> activityManagerProvider,
            Provider<BuildVersionChecks> buildVersionProvider, Provider<EventLogger> debuggerProvider) {
        return ActivityManagerFactory.create(activityManagerProvider, buildVersionProvider, debuggerProvider);
    }
}
