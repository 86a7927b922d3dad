/*
 * Wires the tracker's dispatcher, event repository, auth manager and BatchTransmitter by hand, and
 * starts a stub upload server for each test, passing its URL through a system property. Each test
 * records three events, waits until the database holds them, sets a token or none, and calls flush
 * with a maximum batch size. Results are read back from three places: the events left in the
 * database, the batches the server lists for the token, and the TransmissionEvent messages
 * collected off the event bus.
 */
package transmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dispatch.DispatcherProvider;
import app.exit.BuildVersionChecks;
import app.preferences.PreferenceSession;
import app.session.SessionCipher;
import app.timer.Timer;
import bus.TrackerBus;
import bus.TransmissionEventMessage;
import connectivity.ConnectivityServiceManager;
import crypto.SecureKeyStore;
import de.solvaren.tracker.TransmissionEvent;
import de.solvaren.tracker.internal.core.events.batch.Acceleration;
import de.solvaren.tracker.internal.core.events.batch.Connectivity;
import de.solvaren.tracker.internal.core.events.batch.Debug;
import de.solvaren.tracker.internal.persistence.database.Database;
import di.NetworkModule;
import events.EventLogger;
import identity.AuthManager;
import identity.DeviceInfo;
import identity.SessionIdGenerator;
import json.JsonConverter;
import jwt.JwtDecoder;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import messaging.Messenger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import session.Session;
import stub.server.StubServer;
import time.TimeController;
import tracker.events.EventDispatcher;
import tracker.persistence.TrackerDatabaseProvider;
import tracker.repository.EventRepositoryImpl;
import tracker.util.DatabaseNames;
import work.OnDemandTransmitterWorkManager;

/**
 * The tracker's upload: events recorded through the dispatcher into the database, sent as
 * compressed batches to the stub upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchTransmitterTest {
    /**
     * Cutoff passed to both loadEvents and flush; the recorded events at 1000, 2000 and 3000 ms
     * fall before it, so all three are loaded and sent.
     */
    private static final long BEFORE = 10_000L;

    private StubServer server;
    private EventRepositoryImpl repository;
    private EventDispatcher dispatcher;
    private AuthManager authManager;
    private BatchTransmitter transmitter;
    private final List<TransmissionEvent> transmissions = new ArrayList<>();

    /**
     * Uses EventBus's default posting mode, so each message is added on the thread that posts it,
     * before that post returns.
     */
    @Subscribe
    public void onTransmission(TransmissionEventMessage message) {
        transmissions.add(message.getEvent());
    }

    @Before
    public void setUp() throws Exception {
        // The server URL goes into the solvaren.server property before the tracker API is built
        // below, so the transmitter uploads to this server.
        server = StubServer.start(0);
        System.setProperty("solvaren.server", server.getBaseUrl() + "/");
        Application application = RuntimeEnvironment.getApplication();
        // Inserts are launched on the main context; here it is a worker thread, so the test
        // thread can wait for them.
        DispatcherProvider dispatcherProvider = new DispatcherProvider() {
            @Override
            public CoroutineContext getMainContext() {
                return Dispatchers.getIO();
            }
        };
        // Turns off the log line for events that have no subscriber; registering the test makes
        // onTransmission receive TransmissionEventMessage posts.
        EventBus eventBus = EventBus.builder().logNoSubscriberMessages(false).build();
        eventBus.register(this);
        JsonConverter jsonConverter = new JsonConverter();
        Session session = new PreferenceSession(application);
        TimeController timeController = new TimeController(Timer.Companion.create());
        TrackerDatabaseProvider database = new TrackerDatabaseProvider(application,
                Room.databaseBuilder(application, Database.class, DatabaseNames.INSTANCE.getDatabaseName(application)),
                new SessionCipher(new SecureKeyStore(application), "tracker_database"), true);
        repository = new EventRepositoryImpl(database, dispatcherProvider);
        Messenger messenger = new Messenger(eventBus);
        dispatcher = new EventDispatcher(repository, jsonConverter, messenger, dispatcherProvider);
        dispatcher.enable();
        SessionIdGenerator idGenerator = new SessionIdGenerator(session);
        WorkManager workManager;
        // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
        // initialized, so the first run initializes it with a default configuration and later runs
        // reuse it.
        try {
            workManager = WorkManager.getInstance(application);
        } catch (IllegalStateException e) {
            WorkManager.initialize(application, new Configuration.Builder().build());
            workManager = WorkManager.getInstance(application);
        }
        authManager = new AuthManager(jsonConverter, new JwtDecoder(),
                new DeviceInfo(application, application.getPackageManager(), new BuildVersionChecks(), session, idGenerator),
                session, new OnDemandTransmitterWorkManager(workManager));
        transmitter = new BatchTransmitter(new NetworkModule().provideTrackerApi(), repository, jsonConverter,
                new ConnectivityServiceManager(application.getSystemService(ConnectivityManager.class)),
                new BatchCompressor(), authManager, idGenerator, new TrackerBus(eventBus), timeController, messenger,
                new EventLogger(dispatcher, timeController));
    }

    @After
    public void tearDown() {
        // Cleared so that the server URL does not carry over to other tests run in the same JVM.
        System.clearProperty("solvaren.server");
        server.stop();
    }

    /**
     * Calls a Kotlin suspend function from Java: runBlocking hands the lambda a continuation and
     * blocks the test thread until the call completes.
     */
    private static <T> T run(Function2<CoroutineScope, kotlin.coroutines.Continuation<? super T>, Object> block)
            throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    private int storedEvents() throws InterruptedException {
        // Loads up to 100 events tracked before BEFORE; only the count is used.
        return BatchTransmitterTest.<List<?>>run((scope, continuation) ->
                repository.loadEvents(BEFORE, 100, continuation)).size();
    }

    private void recordEvents() throws InterruptedException {
        dispatcher.sendEvents(Arrays.asList(
                new Connectivity(1000, Connectivity.Status.WIFI),
                new Acceleration(2000, 0.5f),
                new Debug(3000, "STATE", "started")));
        // Inserts run asynchronously on the IO dispatcher, so the test polls every 20 ms for up to
        // 5 seconds; the assertion then fails if fewer than three events arrived.
        long end = System.currentTimeMillis() + 5000;
        while (storedEvents() < 3 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(3, storedEvents());
    }

    private void flush(int maxBatchSize) throws InterruptedException {
        // Blocks until flush returns; maxBatchSize caps the number of events in each uploaded
        // batch.
        run((scope, continuation) -> transmitter.flush(BEFORE, false, null, maxBatchSize, continuation));
    }

    private JSONArray receivedBatches(String token) throws Exception {
        // Reads back, through the stub server's listing endpoint, the batches it received for the
        // session of this token.
        Request request = new Request.Builder().url(server.getBaseUrl() + "/v1/batches")
                .header("Authorization", "Bearer " + token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONArray("data");
        }
    }

    @Test
    public void recordedEventsAreUploadedAndDeleted() throws Exception {
        String token = server.newSession(7, 3600);
        authManager.setToken(token);
        recordEvents();

        // A cap of 20000 is far above the three events, so they go in one batch.
        flush(20000);

        assertEquals(0, storedEvents());
        JSONArray batches = receivedBatches(token);
        assertEquals(1, batches.length());
        JSONArray events = batches.getJSONObject(0).getJSONArray("events");
        assertEquals(3, events.length());
        assertEquals("Connectivity", events.getJSONObject(0).getString("type"));
        assertEquals("WIFI", events.getJSONObject(0).getString("status"));
        // Events keep the order they were recorded in, so the third one carries its 3000 ms
        // timestamp.
        assertEquals(3000, events.getJSONObject(2).getLong("tracked_at_ms"));
        assertEquals(1, transmissions.size());
        TransmissionEvent.Success success = (TransmissionEvent.Success) transmissions.get(0);
        // The success message spans the tracked times of the first and last event in the batch.
        assertEquals(1000, success.getTrackedFrom());
        assertEquals(3000, success.getTrackedTo());
    }

    @Test
    public void batchesOfMaxSizeAreSentInSequence() throws Exception {
        String token = server.newSession(7, 3600);
        authManager.setToken(token);
        recordEvents();

        // A cap of 2 splits the three events into a batch of 2 and then a batch of 1, with
        // consecutive sequential ids and one transmission message per batch.
        flush(2);

        JSONArray batches = receivedBatches(token);
        assertEquals(2, batches.length());
        assertEquals(2, batches.getJSONObject(0).getJSONArray("events").length());
        assertEquals(batches.getJSONObject(0).getLong("sequential_id") + 1,
                batches.getJSONObject(1).getLong("sequential_id"));
        assertEquals(2, transmissions.size());
        assertTrue(transmissions.get(1).isSuccess());
    }

    @Test
    public void rejectedUploadKeepsEventsAndStopsAtTheRetryLimit() throws Exception {
        // The server rejects this token with 401; the events stay stored, and five transmission
        // messages are posted before flush stops retrying.
        authManager.setToken("not-a-valid-token");
        recordEvents();

        flush(20000);

        assertEquals(3, storedEvents());
        assertEquals(5, transmissions.size());
        TransmissionEvent.Error error = (TransmissionEvent.Error) transmissions.get(0);
        assertEquals(401, error.getErrorCode());
        assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("Invalid tracker token"));
    }

    @Test
    public void missingTokenIsReportedWithoutUpload() throws Exception {
        // No token is set, so flush posts a single 401 error and the three events stay in the
        // database.
        recordEvents();

        flush(20000);

        assertEquals(3, storedEvents());
        assertEquals(1, transmissions.size());
        assertEquals(401, ((TransmissionEvent.Error) transmissions.get(0)).getErrorCode());
    }
}
