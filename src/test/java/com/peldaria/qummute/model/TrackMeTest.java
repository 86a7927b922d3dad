/*
 * Drives the tracker library through TrackMe against the stub upload server, with location
 * permissions granted, shadowed GPS and network providers, WorkManager set up by hand and the
 * library's server property pointed at the stub. A TrackMe subclass records every event the
 * library delivers before passing it on, and awaitEvent polls that list while running the main
 * looper. The first test signs in, fetches a tracker token, feeds three GPS fixes, stops tracking
 * and reads back the uploaded batches; the second checks that starting without a token leaves
 * tracking off.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.solvaren.tracker.Event;
import de.solvaren.tracker.LocationEvent;
import de.solvaren.tracker.SolvaRen;
import de.solvaren.tracker.TransmissionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tracker as the app drives it through TrackMe, against the stub upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMeTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;
    private TrackMe trackMe;
    /**
     * Every event delivered to TrackMe, in arrival order; each access locks the list, as the
     * callback adds to it while the test's polling reads it.
     */
    private final List<Event> events = new ArrayList<>();

    @Before
    public void initialize() {
        app = RuntimeEnvironment.getApplication();
        // Set ahead of trackMe.initialize so the address is in place when the library is set up.
        System.setProperty("solvaren.server", stub.server().getBaseUrl() + "/");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // On a device the manifest's startup provider initializes WorkManager; Robolectric runs no
        // startup provider, so the test does what it would.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        trackMe = new TrackMe() {
            @Override
            public void onEvent(Event event) {
                synchronized (events) {
                    events.add(event);
                }
                super.onEvent(event);
            }
        };
        trackMe.initialize(app);
    }

    /**
     * Each round advances the main looper's clock 10 ms and sleeps 10 ms, so both main-thread work
     * and background work progress; fails after 15 seconds.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Earlier events stay in the list, so repeated calls for one type return the same first match.
     */
    private <T extends Event> T awaitEvent(Class<T> type) throws InterruptedException {
        await(() -> { synchronized (events) { return events.stream().anyMatch(type::isInstance); } });
        synchronized (events) {
            return type.cast(events.stream().filter(type::isInstance).findFirst().get());
        }
    }

    @Test
    public void aTrackedLocationIsStoredUploadedAndCleared() throws Exception {
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        // The pending exception marks that the callback has not run yet; the wait ends when it is
        // replaced, and null then means the token was fetched.
        Exception[] tokenError = {new Exception("pending")};
        trackMe.fetchSolvaRenUserToken(app, e -> tokenError[0] = e);
        await(() -> tokenError[0] == null || !"pending".equals(tokenError[0].getMessage()));
        assertNull(tokenError[0]);

        // The server has this device tracking the member's verified trip profile
        JSONObject verified = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("verified").getJSONObject(0);
        // This is the stub's live JSON, so the later wait sees the flag cleared once stopping
        // tracking reaches the server.
        verified.put("tracking", true).put("deviceId", Device.deviceId);
        trackMe.startTracking(app);
        assertTrue(trackMe.tracking());
        locate(40.1106);
        assertEquals(40.1106, awaitEvent(LocationEvent.class).getLocation().getLatitude(), 1e-9);
        // No location was known at the start: the first fix sets the geofence, which the member
        // then leaves (11 m on, still inside; then 1.1 km north)
        locate(40.1107);
        locate(40.1206);

        trackMe.stopTracking(app);
        assertFalse(trackMe.tracking());
        await(() -> !verified.optBoolean("tracking"));
        // Waits for an upload success before reading the stub's batches.
        awaitEvent(TransmissionEvent.Success.class);
        JSONArray batches = uploadedBatches();
        JSONObject waypoint = null;
        JSONObject geofence = null;
        int waypoints = 0;
        // Scans every event of every batch: waypoint keeps the last Waypoint seen, geofence the
        // last GeofenceTrigger, and waypoints counts them.
        for (int b = 0; b < batches.length(); b++) {
            JSONArray received = batches.getJSONObject(b).getJSONArray("events");
            for (int i = 0; i < received.length(); i++) {
                if ("Waypoint".equals(received.getJSONObject(i).optString("type")))
                    waypoint = received.getJSONObject(i);
                if ("Waypoint".equals(received.getJSONObject(i).optString("type")))
                    waypoints++;
                if ("GeofenceTrigger".equals(received.getJSONObject(i).optString("type")))
                    geofence = received.getJSONObject(i);
            }
        }
        assertEquals(-88.2073, waypoint.getDouble("longitude"), 1e-9);
        assertEquals(3, waypoints); // one a fix, whatever providers are on
        // The whole upload is the failure message, so a missing exit shows what was sent.
        assertEquals(batches.toString(), "EXIT", geofence.getString("reason"));

        boolean[] cleared = {false};
        // The callback only sets a flag; after it, the library's stored user token is expected to
        // be empty.
        trackMe.clearTracking(app, e -> cleared[0] = true);
        await(() -> cleared[0]);
        assertTrue(SolvaRen.getInstance().getUserToken().isEmpty());
    }

    @Test
    public void aStartWithoutATokenDoesNothing() {
        trackMe.startTracking(app);
        SolvaRen.getInstance().start();
        assertFalse(trackMe.tracking());
        assertFalse(SolvaRen.getInstance().isTrackingActive());
    }

    // A GPS fix at the latitude, on the longitude of the tests' town, an update interval (10 s)
    // after the one before
    private void locate(double latitude) {
        // Moving the looper clock 10 s first also advances the elapsed-realtime stamp set below,
        // so consecutive fixes sit one interval apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-88.2073);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs any main-looper work the simulated fix set off before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray uploadedBatches() throws Exception {
        // Reads the batches the stub received, authorized with the token the library holds; data
        // has one object per batch, each with an events array.
        HttpURLConnection connection = (HttpURLConnection) new URL(stub.server().getBaseUrl() + "/v1/batches").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + SolvaRen.getInstance().getUserToken());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        }
    }
}
