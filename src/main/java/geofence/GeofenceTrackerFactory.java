/*
 * Dagger factory that builds a new GeofenceTracker on every get, asking each provider for its
 * value at that call. The EventRepository is cast to EventProcessor before it is passed, so the
 * repository binding has to be an EventProcessor at run time.
 */
package geofence;

import android.app.PendingIntent;
import com.google.android.gms.location.GeofencingClient;
import dagger.internal.Factory;
import debug.Debugger;
import events.EventSink;
import javax.inject.Provider;
import location.LocationTracker;
import power.WakeUpModule;
import processing.EventProcessor;
import repository.EventRepository;
import storage.TrackerStorage;

/**
 * Tracks geofence exits.
 */
public final class GeofenceTrackerFactory implements Factory<GeofenceTracker> {
    private final Provider<PendingIntent> pendingIntent;
    private final Provider<EventRepository> eventRepository;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<GeofencingClient> geofencingClient;
    private final Provider<LocationTracker> locationTracker;
    private final Provider<EventSink> eventSink;
    private final Provider<WakeUpModule> trackingPolicy;
    private final Provider<Debugger> debugger;

    /**
     * The constructor only stores the providers, and none is asked for a value until get.
     */
    public GeofenceTrackerFactory(Provider<PendingIntent> pendingIntent, Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage, Provider<GeofencingClient> geofencingClient, Provider<LocationTracker> locationTracker, Provider<EventSink> eventSink, Provider<WakeUpModule> trackingPolicy, Provider<Debugger> debugger) {
        this.pendingIntent = pendingIntent;
        this.eventRepository = eventRepository;
        this.trackerStorage = trackerStorage;
        this.geofencingClient = geofencingClient;
        this.locationTracker = locationTracker;
        this.eventSink = eventSink;
        this.trackingPolicy = trackingPolicy;
        this.debugger = debugger;
    }

    @Override
    public GeofenceTracker get() {
        // The Debugger goes where the tracker takes its EventLogger, and the LocationTracker
        // resolved here is the one whose lastLocation the tracker's start reads.
        return new GeofenceTracker(pendingIntent.get(), (EventProcessor) eventRepository.get(), geofencingClient.get(), locationTracker.get(),
                eventSink.get(), debugger.get());
    }

    /**
     * create takes the same eight providers in the same order as the constructor.
     */
    public static GeofenceTrackerFactory create(Provider<PendingIntent> pendingIntent, Provider<EventRepository> eventRepository, Provider<TrackerStorage> trackerStorage, Provider<GeofencingClient> geofencingClient, Provider<LocationTracker> locationTracker, Provider<EventSink> eventSink, Provider<WakeUpModule> trackingPolicy, Provider<Debugger> debugger) {
        return new GeofenceTrackerFactory(pendingIntent, eventRepository, trackerStorage, geofencingClient, locationTracker, eventSink, trackingPolicy, debugger);
    }
}
