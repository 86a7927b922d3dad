/*
 * Dagger factory that holds one Provider per constructor argument of ActivityTransitionTracker and
 * builds a new tracker on each get(). Each provider is asked for its value at that moment, in the
 * constructor's order, so whether trackers share an argument depends on how its binding is scoped.
 * create() and the public constructor are equivalent ways to make the factory.
 */
package activity;

import android.app.PendingIntent;
import api.TaskExecutor;
import app.activity.ActivityTransitionTracker;
import app.timer.AsyncTimer;
import app.tracking.lifecycle.StateController;
import com.google.android.gms.location.ActivityRecognitionClient;
import dagger.internal.Factory;
import events.EventSink;
import javax.inject.Provider;
import power.WakeUpModule;
import processing.EventProcessor;
import repository.EventRepository;
import session.Session;
import storage.TrackerStorage;
import trip.TripTracker;

/**
 * Tracks the user's activity transitions.
 */
public final class ActivityTransitionTrackerFactory implements Factory<ActivityTransitionTracker> {
    /**
     * Handed to the tracker as is; the factory never creates or alters the PendingIntent.
     */
    private final Provider<PendingIntent> pendingIntent;
    private final Provider<StateController> stateController;
    private final Provider<EventRepository> eventRepository;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<WakeUpModule> trackingPolicy;
    /**
     * Play services client for activity recognition, passed through unchanged.
     */
    private final Provider<ActivityRecognitionClient> client;
    private final Provider<AsyncTimer> timer;
    private final Provider<EventSink> eventSink;
    private final Provider<Session> config;
    private final Provider<TripTracker> tripTracker;
    /**
     * Gives the tracker the id of the tracking task; MotionTagController implements it by
     * returning the session id of its user agent.
     */
    private final Provider<TaskExecutor> solvaRenController;

    public ActivityTransitionTrackerFactory(Provider<PendingIntent> pendingIntent, Provider<StateController> stateController, Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage, Provider<WakeUpModule> trackingPolicy, Provider<ActivityRecognitionClient> client, Provider<AsyncTimer> timer, Provider<EventSink> eventSink, Provider<Session> config, Provider<TripTracker> tripTracker, Provider<TaskExecutor> solvaRenController) {
        this.pendingIntent = pendingIntent;
        this.stateController = stateController;
        this.eventRepository = eventRepository;
        this.trackerStorage = trackerStorage;
        this.trackingPolicy = trackingPolicy;
        this.client = client;
        this.timer = timer;
        this.eventSink = eventSink;
        this.config = config;
        this.tripTracker = tripTracker;
        this.solvaRenController = solvaRenController;
    }

    @Override
    public ActivityTransitionTracker get() {
        // The repository is cast to EventProcessor because the tracker takes a processor; a
        // repository binding that does not implement EventProcessor fails here with a
        // ClassCastException when get() runs.
        return new ActivityTransitionTracker(pendingIntent.get(), stateController.get(), (EventProcessor) eventRepository.get(), trackerStorage.get(), trackingPolicy.get(),
                client.get(), timer.get(), eventSink.get(), config.get(), tripTracker.get(), solvaRenController.get());
    }

    public static ActivityTransitionTrackerFactory create(Provider<PendingIntent> pendingIntent, Provider<StateController> stateController, Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage, Provider<WakeUpModule> trackingPolicy, Provider<ActivityRecognitionClient> client, Provider<AsyncTimer> timer, Provider<EventSink> eventSink, Provider<Session> config, Provider<TripTracker> tripTracker, Provider<TaskExecutor> solvaRenController) {
        return new ActivityTransitionTrackerFactory(pendingIntent, stateController, eventRepository, trackerStorage, trackingPolicy, client, timer, eventSink, config, tripTracker, solvaRenController);
    }
}
