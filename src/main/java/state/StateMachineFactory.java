/*
 * Builds StateMachine objects for dependency injection. The factory keeps one Provider per
 * dependency and calls none of them until get() runs, so creating the factory creates nothing.
 * get() resolves the providers it needs and passes their objects to the StateMachine constructor
 * in the order that constructor takes them. create() returns the same factory the constructor
 * would for the same arguments.
 */
package state;

import app.dispatch.DispatcherProvider;
import app.exit.ProcessExitLogger;
import dagger.internal.Factory;
import debug.Debugger;
import events.EventSink;
import javax.inject.Provider;
import processing.EventProcessor;
import repository.EventRepository;
import session.Session;
import storage.TrackerStorage;
import upload.UploadConditions;
import work.OnDemandTransmitterWorkManager;

/**
 * What turning tracking on or off does.
 */
public final class StateMachineFactory implements Factory<StateMachine> {
    private final Provider<TrackerManager> trackerManager;
    private final Provider<EventRepository> eventRepository;
    private final Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler;
    private final Provider<UploadConditions> uploadConditions;
    private final Provider<ProcessExitLogger> exitReasonReader;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<EventSink> eventSink;
    private final Provider<Debugger> debugger;
    private final Provider<DispatcherProvider> dispatcherProvider;
    private final Provider<Session> config;

    /**
     * Only stores the providers. No get() is called here, so nothing is created or resolved until
     * a StateMachine is asked for.
     */
    public StateMachineFactory(Provider<TrackerManager> trackerManager, Provider<EventRepository> eventRepository, Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler, Provider<UploadConditions> uploadConditions, Provider<ProcessExitLogger> exitReasonReader, Provider<TrackerStorage> trackerStorage, Provider<EventSink> eventSink, Provider<Debugger> debugger, Provider<DispatcherProvider> dispatcherProvider, Provider<Session> config) {
        this.trackerManager = trackerManager;
        this.eventRepository = eventRepository;
        this.onDemandTransmitterScheduler = onDemandTransmitterScheduler;
        this.uploadConditions = uploadConditions;
        this.exitReasonReader = exitReasonReader;
        this.trackerStorage = trackerStorage;
        this.eventSink = eventSink;
        this.debugger = debugger;
        this.dispatcherProvider = dispatcherProvider;
        this.config = config;
    }

    /**
     * Each call builds a new StateMachine and calls get() on each provider it passes. How each
     * binding is scoped, not this code, decides whether two machines share their parts.
     */
    @Override
    public StateMachine get() {
        // The repository's object is passed where StateMachine takes an EventProcessor. That cast
        // is checked at run time and throws ClassCastException if the bound object is not one.
        return new StateMachine(trackerManager.get(), (EventProcessor) eventRepository.get(), onDemandTransmitterScheduler.get(), uploadConditions.get(),
                exitReasonReader.get(), trackerStorage.get(), eventSink.get(), debugger.get());
    }

    /**
     * Static counterpart of the constructor, taking the same arguments in the same order; either
     * way gives an equal factory.
     */
    public static StateMachineFactory create(Provider<TrackerManager> trackerManager, Provider<EventRepository> eventRepository, Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler, Provider<UploadConditions> uploadConditions, Provider<ProcessExitLogger> exitReasonReader, Provider<TrackerStorage> trackerStorage, Provider<EventSink> eventSink, Provider<Debugger> debugger, Provider<DispatcherProvider> dispatcherProvider, Provider<Session> config) {
        return new StateMachineFactory(trackerManager, eventRepository, onDemandTransmitterScheduler, uploadConditions, exitReasonReader, trackerStorage, eventSink, debugger, dispatcherProvider, config);
    }
}
