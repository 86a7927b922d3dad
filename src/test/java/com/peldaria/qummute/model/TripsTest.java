/*
 * Tests the trips tab's models against a fresh stub server, signed in before each test. Models
 * that report through EventBus are awaited with the rule's await on their message types; models
 * that take a callback store either the error or the string done in an AtomicReference, which
 * awaitCallback polls while running the main looper. Expected counts, names and codes come from
 * the stub's seed plus what each test itself adds, so posting a trip or saving a profile shifts
 * the counts checked after it.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The trips tab's models against the stub server, signed in as the seed's demo member.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /**
     * A long, so multiples such as 400 * DAY, which is 34,560,000,000 ms and past int range, are
     * computed without overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // User state can outlive a test, so an existing session is ended and its sign-out awaited
        // before the fresh sign-in.
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInDoneMessage);
    }

    private static Location place(String name, double latitude, double longitude) throws Exception {
        // Builds the app's own Location model from JSON with a name and coordinates, not the
        // platform location class.
        return new Location(new JSONObject().put("name", name).put("latitude", latitude).put("longitude", longitude));
    }

    /**
     * An unsaved trip with mode 6 from Home to Library on the given date; posting two built with
     * the same date is what the stub refuses as a duplicate.
     */
    private Trip bikeTrip(Date departDate) throws Exception {
        Trip trip = new Trip();
        trip.getModes().add(6);
        trip.getLocations().add(place("Home", 44.0462, -123.022));
        trip.getLocations().add(place("Library", 44.0521, -123.0868));
        trip.setDepartDate(departDate);
        return trip;
    }

    /** Runs the main looper until a callback has reported, and returns its error. */
    private static Exception awaitCallback(AtomicReference<Object> result) throws InterruptedException {
        // A non-null reference means the callback ran; an Exception in it is returned as the
        // error, any other value as success, and ten seconds without a call fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (result.get() == null)
            fail("The callback was not called");
        return result.get() instanceof Exception ? (Exception) result.get() : null;
    }

    @Test
    public void recordedTripsFillCompletedTripsAndSummaryAndTheServerRefusesDuplicates() throws Exception {
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        Trip trip = bikeTrip(yesterday);
        trip.postTrip(context);
        // Awaiting either message lets a refused post fail the assertion without waiting out the
        // timeout; a successful post fills in the trip id.
        assertTrue(stub.await(Trip.PostedTripMessage.class, Trip.FailedToPostTripMessage.class) instanceof Trip.PostedTripMessage);
        assertTrue(trip.getTripId() > 0);

        // The same trip on the same date again is refused with code 800.
        Trip again = bikeTrip(yesterday);
        again.postTrip(context);
        stub.await(Trip.FailedToPostTripMessage.class);
        assertEquals(800, again.getErrorPostingTrip().getErrorCode());

        Trip fetched = new Trip();
        fetched.setTripId(trip.getTripId());
        // Fetching by id alone fills the rest from the server: completed, mode 6, Library as the
        // second location, and distance and calories above zero.
        fetched.fetchTrip(context);
        stub.await(Trip.GotTripMessage.class);
        assertTrue(fetched.isCompleted());
        assertEquals(6, fetched.getMode());
        assertEquals("Library", fetched.getLocations().get(1).getName());
        assertTrue(fetched.getDistance() > 0 && fetched.getCalories() > 0);

        TripsCompleted completed = new TripsCompleted();
        completed.fetchTrips(context, 6);
        stub.await(TripsCompleted.GotTripsCompletedMessage.class);
        // Two mode-6 trips: the one just posted, listed first, and one from the seed.
        assertEquals(2, completed.getTotalTrips());
        assertEquals(trip.getTripId(), completed.getTrips().get(0).getTripId());

        TripsSummary.get().fetchSummary(context, false);
        stub.await(TripsSummary.GotTripsSummaryMessage.class);
        // Five trips in all, two of them mode 6 and one of each other mode.
        assertEquals(5, TripsSummary.get().getTotalTrips());
        for (TripsModeSummary summary : TripsSummary.get().getSummary())
            assertEquals(summary.getMode() == 6 ? 2 : 1, summary.getTrips());

        // Deleting through the completed list also removes the trip from it, leaving one; deleting
        // id 0 posts the failure message.
        completed.deleteTrip(context, trip.getTripId());
        stub.await(Trips.DeletedTripMessage.class);
        assertEquals(1, completed.getTrips().size());
        new Trips().deleteTrip(context, 0);
        stub.await(Trips.FailedToDeleteTripMessage.class);

        // Built before signing out, so the fetch runs unsigned: the failure message comes, the
        // error is kept and the in-progress flag is cleared.
        TripsCompleted signedOut = new TripsCompleted();
        User.get(context).signOut(context);
        stub.await(User.SignOutDoneMessage.class);
        signedOut.fetchTrips(context, 0);
        stub.await(TripsCompleted.FailedToGetTripsCompletedMessage.class);
        assertNotNull(signedOut.getErrorGettingTrips());
        assertFalse(signedOut.isGettingTrips());
    }

    @Test
    public void theCalendarKeepsDaysOffAndHolidayChoicesInDateOrder() throws Exception {
        Date start = new Date(1764547200000L); // 2025-12-01
        // The range ends 400 days past its base, so it spans the seed's trips and the trip posted
        // below.
        Date end = new Date(1767225600000L + 400 * DAY);
        Trip earlier = bikeTrip(new Date(1764547200000L + 330 * DAY)); // before the seed's trips
        earlier.postTrip(context);
        stub.await(Trip.PostedTripMessage.class);
        TripsCalendar calendar = TripsCalendar.get();
        calendar.fetchTripsFromDateToDate(context, start, end);
        stub.await(TripsCalendar.GotTripsCalendarMessage.class);
        // Four holidays come back, the fourth not observed, with five trips in date order, the one
        // posted here first, and one day off.
        assertEquals(4, calendar.getHolidays().size());
        assertEquals("Thanksgiving", calendar.getHolidays().get(0).getName());
        assertFalse(calendar.getHolidays().get(3).isObserved());
        assertEquals(5, calendar.getTrips().size());
        assertEquals(earlier.getTripId(), calendar.getTrips().get(0).getTripId());
        assertTrue(calendar.getTrips().get(1).getDate().before(calendar.getTrips().get(4).getDate()));
        assertEquals(1, calendar.getDaysOff().size());

        // The second holiday's date; removing it and marking the following day off, then
        // refreshing, shows the holiday unobserved and a second day off dated exactly one day
        // later.
        Date christmas = calendar.getHolidays().get(1).getDate();
        calendar.removeHoliday(context, christmas);
        stub.await(TripsCalendar.UpdatedHolidayDayOffMessage.class);
        calendar.addDayOff(context, new Date(christmas.getTime() + DAY), false);
        stub.await(TripsCalendar.UpdatedHolidayDayOffMessage.class);
        calendar.refreshTrips(context);
        stub.await(TripsCalendar.GotTripsCalendarMessage.class);
        assertFalse(calendar.getHolidays().get(1).isObserved());
        assertEquals(2, calendar.getDaysOff().size());
        assertEquals(christmas.getTime() + DAY, calendar.getDaysOff().get(1).getDate().getTime());

        // Observing the holiday again succeeds, while removing a null day off posts the failure
        // message; the refresh then shows the holiday observed.
        calendar.observeHoliday(context, christmas, false);
        stub.await(TripsCalendar.UpdatedHolidayDayOffMessage.class);
        calendar.removeDayOff(context, null);
        stub.await(TripsCalendar.FailedToUpdateHolidayDayOffMessage.class);
        calendar.refreshTrips(context);
        stub.await(TripsCalendar.GotTripsCalendarMessage.class);
        assertTrue(calendar.getHolidays().get(1).isObserved());
    }

    @Test
    public void syncedTripsAreCountedOnceAndADeniedAuthorizationIsReported() throws Exception {
        TripSyncSettings settings = TripSyncSettings.get();
        settings.fetchSettings(context);
        stub.await(TripSyncSettings.GotTripSyncSettingsMessage.class);
        // The first sync brings two trips and later posts a separate added message; awaiting it
        // before syncing again means the second sync finds none and reports 0.
        settings.updateStravaTrips(context);
        stub.await(TripSyncSettings.UpdatedStravaTripsMessage.class);
        assertEquals(2, settings.getStravaTripsSynced());
        stub.await(TripSyncSettings.AddedSyncedTripsMessage.class);
        settings.updateStravaTrips(context);
        stub.await(TripSyncSettings.UpdatedStravaTripsMessage.class);
        assertEquals(0, settings.getStravaTripsSynced());
        // The other source's update is refused by the stub and posts its failure message.
        settings.updateFitbitTrips(context);
        stub.await(TripSyncSettings.FailedToUpdateFitbitTripsMessage.class);

        // An OAuth result carrying an error posts the authorization failure, keeps the error text
        // and leaves the connection reported as off.
        settings.oAuthCompletedWithSource(context, "10", null, "access_denied", null);
        stub.await(TripSyncSettings.TripSyncSettingsAuthorizationFailedMessage.class);
        assertEquals("access_denied", settings.getOAuthErrorMessage());
        assertFalse(settings.getFitbit().isConnected());
    }

    @Test
    public void tripPostsAreMatchedByPlaceAndDeleted() throws Exception {
        AtomicReference<Object> fetched = new AtomicReference<>();
        TripPosts.get().fetchPosts(context, false, error -> fetched.set(error != null ? error : "done"));
        assertNull(awaitCallback(fetched));
        assertEquals(1, TripPosts.get().getPosts().size());
        TripPost seeded = TripPosts.get().getPosts().get(0);
        assertTrue(seeded.isCarpoolRide());
        // Posts are matched by place: Locations built from the seeded post's origin and
        // destination find it, while the reverse direction finds nothing.
        assertEquals(seeded, TripPosts.get().postWithOriginDestination(new Location(seeded.getOrigin()), new Location(seeded.getDestination())));
        assertNull(TripPosts.get().postWithOriginDestination(seeded.getDestination(), seeded.getOrigin()));

        AtomicReference<Object> deleted = new AtomicReference<>();
        // After the callback reports success the post is gone from the local list.
        TripPosts.get().deleteTripPost(context, seeded, error -> deleted.set(error != null ? error : "done"));
        assertNull(awaitCallback(deleted));
        assertTrue(TripPosts.get().getPosts().isEmpty());
    }

    @Test
    public void verifiedTripProfilesSaveTrackAndCountTrackers() throws Exception {
        VerifiedTripProfiles profiles = VerifiedTripProfiles.get();
        profiles.refreshProfiles(context, null);
        stub.await(VerifiedTripProfiles.GotVerifiedTripProfilesMessage.class);
        assertEquals(1, profiles.getProfiles().size());
        // The seed's one profile starts with no active tracker, and the bike minimum distance
        // reads 0.5.
        assertEquals(0, profiles.numberOfActiveTrackers());
        profiles.fetchMinimumTripDistances(context, null);
        stub.await(VerifiedTripProfiles.GotVerifiedTripMinDistanceMessage.class);
        assertEquals(0.5, profiles.getBikeMinDistance(), 0);

        VerifiedTripProfile profile = new VerifiedTripProfile();
        // Starts with id -1; under the name bus to work the save is refused with code 501, while
        // renamed the same object saves and the list grows to two.
        profile.setVerifiedTripProfileId(-1);
        profile.setName("bus to work");
        profile.setMode(5);
        profile.setOrigin(place("Home", 44.0462, -123.022));
        profile.setDestination(place("Office", 44.0521, -123.0868));
        AtomicReference<Object> refused = new AtomicReference<>();
        profile.saveProfile(context, error -> refused.set(error != null ? error : "done"));
        assertNotNull(awaitCallback(refused));
        assertEquals(501, profile.getSaveProfileErrorCode());

        profile.setName("Carpool to work");
        AtomicReference<Object> saved = new AtomicReference<>();
        profile.saveProfile(context, error -> saved.set(error != null ? error : "done"));
        assertNull(awaitCallback(saved));
        assertEquals(2, profiles.getProfiles().size());

        AtomicReference<Object> on = new AtomicReference<>();
        // Turning the new profile on counts one active ride-share tracker on this device, and
        // after a refresh the server lists this device as its tracker.
        profile.turnOn(context, error -> on.set(error != null ? error : "done"));
        assertNull(awaitCallback(on));
        assertEquals(1, profiles.numberOfActiveRideShareTrackersOnThisDevice());
        profiles.refreshProfiles(context, null);
        stub.await(VerifiedTripProfiles.GotVerifiedTripProfilesMessage.class);
        assertEquals(Device.deviceId, profiles.getProfiles().get(1).getTrackingDeviceId());

        AtomicReference<Object> deleted = new AtomicReference<>();
        // Deleting the tracked profile brings the active tracker count back to 0.
        profiles.deleteProfile(context, profiles.getProfiles().get(1), error -> deleted.set(error != null ? error : "done"));
        assertNull(awaitCallback(deleted));
        assertEquals(0, profiles.numberOfActiveTrackers());

        GTFSFeeds.get().fetchFeeds(context);
        stub.await(GTFSFeeds.GotFeedsMessage.class);
        assertEquals("Amtrak Cascades", GTFSFeeds.get().getFeeds().get(0).getAgencyName());
    }

    @Test
    public void tripProfilesAreSavedWithTheirRecurrenceAndListedByName() throws Exception {
        TripProfile profile = new TripProfile();
        // A mode-13 profile from Home to Office recurring on day 2 from today.
        profile.getModes().add(13);
        profile.getLocations().add(place("Home", 44.0462, -123.022));
        profile.getLocations().add(place("Office", 44.0521, -123.0868));
        profile.setName("Bus commute");
        profile.setRecurrence(new TripRecurrence());
        profile.getRecurrence().setStartDate(new Date());
        profile.getRecurrence().getDays().add(2);
        profile.postTripProfile(context);
        stub.await(TripProfile.PostedTripProfileMessage.class);

        TripProfiles.get().fetchProfiles(context);
        stub.await(TripProfiles.GotTripProfilesMessage.class);
        // Sorted by name, the seed's Bike to work comes before the new Bus commute; the seeded one
        // recurs on three days.
        assertEquals(2, TripProfiles.get().getProfiles().size());
        TripProfileListing listing = TripProfiles.get().getProfiles().get(0);
        assertEquals("Bike to work", listing.getName());
        assertEquals(3, listing.getRecurrence().getDays().size());

        TripProfile fetched = new TripProfile();
        // Fetching the second listing by id returns mode 13, trip id 0, and day 2 as its first
        // recurrence day.
        fetched.setTripProfileId(TripProfiles.get().getProfiles().get(1).getTripProfileId());
        fetched.fetchTripProfile(context);
        stub.await(TripProfile.GotTripProfileMessage.class);
        assertEquals(13, fetched.getMode());
        assertEquals(0, fetched.getTripId());
        assertEquals(2, (int) fetched.getRecurrence().getDays().get(0));

        // Lookup tables: mode 18 maps to mode 5, mode 99 gets Double.MAX_VALUE as its warning
        // distance, and the trip time list has 96 entries.
        assertEquals(5, TripModes.get().tripModeForMode(context, 18).getMode());
        assertEquals(Double.MAX_VALUE, TripValidations.get().warnDistanceInMilesForMode(99), 0);
        assertEquals(96, TripTimes.tripTimes(context).size());
    }
}
