/*
 * Dagger factory that asks TrackingModule for an ActivityRecognitionClient bound to the
 * Application each time get() is called; it keeps no instance of its own.
 */
package di;

import android.app.Application;
import com.google.android.gms.location.ActivityRecognitionClient;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The activity recognition client.
 */
public final class ActivityRecognitionClientFactory implements Factory<ActivityRecognitionClient> {
    private final TrackingModule module;
    private final Provider<Application> application;

    public ActivityRecognitionClientFactory(TrackingModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public ActivityRecognitionClient get() {
        // The Application comes from its provider on every call, not once at construction.
        return module.provideActivityRecognitionClient(application.get());
    }

    public static ActivityRecognitionClientFactory create(TrackingModule module, Provider<Application> application) {
        return new ActivityRecognitionClientFactory(module, application);
    }
}
