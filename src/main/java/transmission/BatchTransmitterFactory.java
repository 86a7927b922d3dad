/*
 * Builds BatchTransmitter objects for dependency injection. The factory holds one Provider per
 * dependency and resolves them only inside get(). Each call therefore builds a new transmitter
 * from whatever each binding returns at that moment. create() yields the same factory as the
 * constructor.
 */
package transmission;

import app.dispatch.DispatcherProvider;
import dagger.internal.Factory;
import debug.Debugger;
import events.EventSink;
import identity.AuthManager;
import identity.SessionIdGenerator;
import javax.inject.Provider;
import json.JsonConverter;
import manager.ConnectivityChecker;
import messaging.Messenger;
import repository.EventRepository;
import storage.TrackerStorage;

/**
 * Uploads the stored events.
 */
public final class BatchTransmitterFactory implements Factory<BatchTransmitter> {
    private final Provider<TrackerApi> apiEndpoint;
    private final Provider<EventRepository> eventDao;
    private final Provider<JsonConverter> serializer;
    private final Provider<ConnectivityChecker> connectivityChecker;
    private final Provider<BatchCompressor> compressor;
    private final Provider<AuthManager> apiClient;
    private final Provider<SessionIdGenerator> headerInterceptor;
    private final Provider<EventSink> eventSink;
    private final Provider<TrackerStorage> trackerStorage;
    private final Provider<DispatcherProvider> dispatcherProvider;
    private final Provider<Debugger> debugger;

    /**
     * Only stores the providers; nothing is resolved or created here.
     */
    public BatchTransmitterFactory(Provider<TrackerApi> apiEndpoint, Provider<EventRepository> eventDao, Provider<JsonConverter> serializer, Provider<ConnectivityChecker> connectivityChecker, Provider<BatchCompressor> compressor, Provider<AuthManager> apiClient, Provider<SessionIdGenerator> headerInterceptor, Provider<EventSink> eventSink, Provider<TrackerStorage> trackerStorage, Provider<DispatcherProvider> dispatcherProvider, Provider<Debugger> debugger) {
        this.apiEndpoint = apiEndpoint;
        this.eventDao = eventDao;
        this.serializer = serializer;
        this.connectivityChecker = connectivityChecker;
        this.compressor = compressor;
        this.apiClient = apiClient;
        this.headerInterceptor = headerInterceptor;
        this.eventSink = eventSink;
        this.trackerStorage = trackerStorage;
        this.dispatcherProvider = dispatcherProvider;
        this.debugger = debugger;
    }

    /**
     * The arguments go positionally into BatchTransmitter's constructor, so their order must match
     * it exactly: API, repository, converter, connectivity checker, compressor, auth manager,
     * session id generator, event sink, storage, messenger, debugger.
     */
    @Override
    public BatchTransmitter get() {
        // The dispatcher provider's object is cast to Messenger at run time. If the bound object
        // is not a Messenger, this throws ClassCastException when get() is called.
        return new BatchTransmitter(apiEndpoint.get(), eventDao.get(), serializer.get(), connectivityChecker.get(), compressor.get(),
                apiClient.get(), headerInterceptor.get(), eventSink.get(), trackerStorage.get(),
                (Messenger) dispatcherProvider.get(), debugger.get());
    }

    /**
     * Static counterpart of the constructor, taking the same eleven providers in the same order.
     */
    public static BatchTransmitterFactory create(Provider<TrackerApi> apiEndpoint, Provider<EventRepository> eventDao, Provider<JsonConverter> serializer, Provider<ConnectivityChecker> connectivityChecker, Provider<BatchCompressor> compressor, Provider<AuthManager> apiClient, Provider<SessionIdGenerator> headerInterceptor, Provider<EventSink> eventSink, Provider<TrackerStorage> trackerStorage, Provider<DispatcherProvider> dispatcherProvider, Provider<Debugger> debugger) {
        return new BatchTransmitterFactory(apiEndpoint, eventDao, serializer, connectivityChecker, compressor, apiClient, headerInterceptor, eventSink, trackerStorage, dispatcherProvider, debugger);
    }
}
