/*
 * Builds ProcessExitLogger instances for Dagger-style injection. get() pulls an ActivityManager, a
 * BuildVersionChecks and an EventLogger from their providers and passes them to newInstance. A
 * second static create wraps SystemServiceModule so that the ActivityManager itself can be
 * supplied as a Factory.
 */
package app.exit;

import android.app.ActivityManager;
import android.app.Application;

import dagger.internal.Factory;

import di.SystemServiceModule;

import events.EventLogger;

import javax.inject.Provider;

public final class ActivityManagerFactory implements Factory<ProcessExitLogger> {
    private final Provider<ActivityManager> activityManagerProvider;
    private final Provider<BuildVersionChecks> buildVersionProvider;
    private final Provider<EventLogger> statsProvider;

    public ActivityManagerFactory(Provider<ActivityManager> activityManagerProvider, Provider<BuildVersionChecks> buildVersionProvider, Provider<EventLogger> statsProvider) {
        this.activityManagerProvider = activityManagerProvider;
        this.buildVersionProvider = buildVersionProvider;
        this.statsProvider = statsProvider;
    }

    @Override
    public ProcessExitLogger get() {
        // Each call resolves all three providers again and builds a new logger. Nothing is cached
        // here, so whether dependencies are shared depends on how each provider is scoped.
        return newInstance(activityManagerProvider.get(), buildVersionProvider.get(), statsProvider.get());
    }

    public static ActivityManagerFactory create(Provider<ActivityManager> activityManagerProvider, Provider<BuildVersionChecks> buildVersionProvider, Provider<EventLogger> statsProvider) {
        return new ActivityManagerFactory(activityManagerProvider, buildVersionProvider, statsProvider);
    }

    /**
     * The activity manager itself, from the system services.
     */
    public static Factory<ActivityManager> create(SystemServiceModule module, Provider<Application> applicationProvider) {
        // The lambda delays the Application lookup until get() runs, so the module is asked again
        // on every call rather than once when create runs.
        return () -> module.provideActivityManager(applicationProvider.get());
    }

    public static ProcessExitLogger newInstance(ActivityManager activityManager, BuildVersionChecks buildVersion, EventLogger stats) {
        return new ProcessExitLogger(activityManager, buildVersion, stats);
    }
}
