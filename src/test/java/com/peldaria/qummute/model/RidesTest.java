/*
 * Drives the shared Matches instance and its neighbours through whole flows: a search and its
 * split by role, the user's own routes under each mode, provider filtering, event destinations,
 * profile saves and a device location fix. Some calls report through a stub.await message and
 * others through a callback, which awaitCallback waits for by pumping the main looper until the
 * callback writes into an AtomicReference. A search must first get an id from fetchSearchId, which
 * needs both an origin and a destination. The matches fetch only succeeds once that id exists.
 * setUp resets the results and all three criteria objects, so no test sees another's plan.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rides tab's models against the stub server: the trip planner's search, routes and
 * providers, and the volunteer driver profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Matches.get().clearMatches();
        Matches.get().setCriteria(new MatchesCriteria());
        Matches.get().setTransitCriteria(new TransitCriteria());
        Matches.get().setVolunteerProviderCriteria(new VolunteerProviderCriteria());
    }

    /**
     * Builds a place from JSON with only a name, a state and coordinates, which is all the route
     * and search calls here are given.
     */
    private static Location place(String name, String state, double latitude, double longitude) throws Exception {
        return new Location(new JSONObject().put("name", name).put("state", state).put("latitude", latitude).put("longitude", longitude));
    }

    /**
     * Sets trip type 1 and the two ends that most tests plan between.
     */
    private void planDowntownToGateway() throws Exception {
        Matches.get().getCriteria().setTripType(1);
        Matches.get().getCriteria().setOrigin(place("Downtown", "OR", 44.0505, -123.0890));
        Matches.get().getCriteria().setDestination(place("Gateway", "OR", 44.0857, -122.9943));
    }

    /** Runs the main looper until the callback has reported, and returns its error. */
    private static Exception awaitCallback(AtomicReference<Object> result) throws InterruptedException {
        // Polls every 10 ms for up to ten seconds. Idling the looper runs what background work has
        // posted to the main thread, and the sleep gives that work time to post.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (result.get() == null)
            fail("The callback was not called");
        // A value that is not an exception means success, so null is returned; otherwise the
        // callback's error is.
        return result.get() instanceof Exception ? (Exception) result.get() : null;
    }

    private static Matches.MatchesCallbackInterface into(AtomicReference<Object> result) {
        // A null exception is stored as the marker "done", so the reference is non-null either way
        // and awaitCallback can tell that the callback ran.
        return exception -> result.set(exception != null ? exception : "done");
    }

    @Test
    public void searchFindsTheMatchesNearBothEndsAndSplitsCarpoolersByRole() throws Exception {
        planDowntownToGateway();
        AtomicReference<Object> result = new AtomicReference<>();
        Matches.get().fetchSearchId(context, into(result));
        // Getting a search id also fills the origin boundary on the criteria.
        assertNull(awaitCallback(result));
        assertTrue(Matches.get().getSearchId() > 0);
        assertNotNull(Matches.get().getCriteria().getOriginBoundary().getNortheastOuter());

        Matches.get().fetchMatches(context, null, null);
        // Only the totals for each kind come with the matches; the lists for each kind are fetched
        // separately below.
        assertTrue(stub.await(Matches.GotMatchesMessage.class, Matches.FailedToGetMatchesMessage.class) instanceof Matches.GotMatchesMessage);
        assertFalse(Matches.get().isGettingMatches());
        assertNotNull(Matches.get().getUpdatedDate());
        // Sam and Lee carpool along this trip; Ari starts nearby but ends downtown Springfield
        assertEquals(2, Matches.get().getTotalCarpoolers());
        assertEquals(1, Matches.get().getTotalVanpools());
        assertEquals(1, Matches.get().getTotalTransitBuddies());
        assertEquals(0, Matches.get().getTotalWalkBuddies());

        // Cleared before each callback call, so awaitCallback waits for the new result rather than
        // seeing the previous "done".
        result.set(null);
        Matches.get().fetchCarpoolers(context, into(result));
        assertNull(awaitCallback(result));
        List<Match> carpoolers = Matches.get().getCarpoolers();
        assertEquals(2, carpoolers.size());
        // Nearest first, and the role lists point into the carpoolers
        assertTrue(carpoolers.get(0).getDistance() <= carpoolers.get(1).getDistance());
        // The role lists hold indexes into getCarpoolers, so each member is read through that
        // list.
        assertEquals(1, Matches.get().getCarpoolDrivers().size());
        assertEquals("riverbiker", carpoolers.get(Matches.get().getCarpoolDrivers().get(0)).getMember().getUsername());
        assertEquals("busreader", carpoolers.get(Matches.get().getCarpoolRiders().get(0)).getMember().getUsername());

        result.set(null);
        Matches.get().fetchVanpools(context, into(result));
        assertNull(awaitCallback(result));
        // Each vanpool match wraps a Vanpool with its stops, and the second stop carries number 2.
        Vanpool vanpool = Matches.get().getVanpools().get(0).getVanpool();
        assertEquals("Gateway Express", Matches.get().getVanpools().get(0).getName());
        assertEquals(3, vanpool.getStops().size());
        assertEquals(2, vanpool.getStops().get(1).getNumber());

        result.set(null);
        // The vanpool's driving route is fetched on request and kept on the vanpool itself.
        vanpool.fetchDrivingRoute(context, exception -> result.set(exception != null ? exception : "done"));
        assertNull(awaitCallback(result));
        assertFalse(vanpool.getDrivingRoute().getRoutePolylines().isEmpty());
    }

    @Test
    public void searchFailuresAreReported() throws Exception {
        // No destination: nothing is asked of the server
        Matches.get().getCriteria().setOrigin(place("Downtown", "OR", 44.0505, -123.0890));
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback still runs, with an error, so awaitCallback returns it instead of failing
        // when time runs out.
        Matches.get().fetchSearchId(context, into(result));
        assertNotNull(awaitCallback(result));

        // A search the server does not know
        Matches.get().fetchMatches(context, null, null);
        // No search id was set in this test, so the fetch fails, the busy flag is cleared and no
        // update date is recorded.
        assertTrue(stub.await(Matches.GotMatchesMessage.class, Matches.FailedToGetMatchesMessage.class) instanceof Matches.FailedToGetMatchesMessage);
        assertFalse(Matches.get().isGettingMatches());
        assertNull(Matches.get().getUpdatedDate());
    }

    @Test
    public void usersRoutesFollowTheModeAndTheTransitCriteria() throws Exception {
        planDowntownToGateway();
        AtomicReference<Object> result = new AtomicReference<>();
        // The user's own routes need only the criteria's two ends, not a search id.
        Matches.get().fetchUsersDrivingRoute(context, into(result));
        assertNull(awaitCallback(result));
        Route driving = Matches.get().getUsersDrivingRoute();
        assertEquals(1, driving.getSteps().get(0).getMode());
        // Roads are longer than the straight line (about 8.8 km)
        assertTrue(driving.getDistance() > 8800);

        result.set(null);
        Matches.get().fetchUsersTransitRoutes(context, into(result));
        assertNull(awaitCallback(result));
        // The dial-a-ride line needs a reservation, so the bus line is the one scheduled route;
        // the dial-a-ride's provider route follows it
        assertEquals(2, Matches.get().getUsersTransitRoutes().size());
        // The second step is the transit ride, and it carries its line's agency and number of
        // stops.
        Route transit = Matches.get().getUsersTransitRoutes().get(0);
        Step ride = transit.getSteps().get(1);
        assertEquals(4, ride.getMode());
        assertEquals("Lane Valley Transit", ride.getTransitLineAgencyName());
        assertEquals(4, ride.getTransitLineNumberOfStops());
        // transitApps keeps those of the known apps that serve this route; one does, and
        // otpNamesForRoute gives "11" as its first name for the route.
        List<TransitApp> apps = transit.transitApps(context, TransitApps.get().getTransitApps());
        assertEquals(1, apps.size());
        assertEquals("11", apps.get(0).otpNamesForRoute(transit).get(0));

        // A walk limit of a tenth of a mile rules the bus out; the dial-a-ride stays
        Matches.get().getTransitCriteria().setWalkDistance(0.1);
        result.set(null);
        // The repeated fetch replaces the route list rather than adding to it, so it drops from
        // two routes to one.
        Matches.get().fetchUsersTransitRoutes(context, into(result));
        assertNull(awaitCallback(result));
        assertEquals(1, Matches.get().getUsersTransitRoutes().size());
        // The route that remains is the one whose source is "provider".
        assertEquals("provider", Matches.get().getUsersTransitRoutes().get(0).getSource());

        // A place without coordinates gets no route
        Matches.get().getCriteria().setDestination(new Location());
        result.set(null);
        // The error comes back through the callback, and the stored walk route stays null.
        Matches.get().fetchUsersWalkRoute(context, into(result));
        assertNotNull(awaitCallback(result));
        assertNull(Matches.get().getUsersWalkRoute());
    }

    @Test
    public void volunteerProvidersAreSplitAndFilteredByTheCriteria() throws Exception {
        planDowntownToGateway();
        AtomicReference<Object> result = new AtomicReference<>();
        Matches.get().fetchVolunteerProviders(context, into(result));
        assertNull(awaitCallback(result));
        // All four providers are kept. Informational ones are listed apart, and the filtered list
        // holds the two that pass the criteria.
        assertEquals(4, Matches.get().getVolunteerProviders().size());
        assertEquals("Ride Line", Matches.get().getVolunteerProvidersInformational().get(0).getName());
        assertEquals(2, Matches.get().getVolunteerProvidersFiltered().size());

        VolunteerProviderDetails details = new VolunteerProviderDetails();
        // The details are read straight from JSON, so meetsCriteria can be checked without the
        // server.
        details.saveVolunteerProviderDetailsFromJSONObject(new JSONObject(
                "{\"trip_types\": {\"medical\": true}, \"rider_types\": {\"older_adults\": true}, \"has_fees\": true,"
                        + " \"accessibility_options\": {\"standard_wheelchair\": true}}"));
        VolunteerProviderCriteria criteria = new VolunteerProviderCriteria();
        // A fresh criteria selects nothing, so these details pass.
        assertTrue(Matches.meetsCriteria(details, criteria));
        criteria.setSelectedTripType(2);
        criteria.setSelectedRiderType(12);
        criteria.setStandardWheelchair(true);
        // The selected trip type, rider type and standard wheelchair all match what the details
        // offer.
        assertTrue(Matches.meetsCriteria(details, criteria));
        criteria.setPowerWheelchair(true);
        // The details do not offer a power wheelchair, so asking for one fails the match.
        assertFalse(Matches.meetsCriteria(details, criteria));
        criteria.setPowerWheelchair(false);
        // Asking for no fees fails against details that have fees.
        criteria.setFees(false);
        assertFalse(Matches.meetsCriteria(details, criteria));
        criteria.setFees(true);
        // Rider type 13, unlike 12, is not offered by these details, so the match fails.
        criteria.setSelectedRiderType(13);
        assertFalse(Matches.meetsCriteria(details, criteria));
    }

    @Test
    public void specialLocationsAndEventsDestinationsAreFetchedAndSorted() throws Exception {
        // With a null callback the result is awaited only as a message.
        SpecialLocations.get().fetchTypes(context, null);
        assertTrue(stub.await(SpecialLocations.GotSpecialLocationTypesMessage.class, SpecialLocations.FailedToGetSpecialLocationTypesMessage.class)
                instanceof SpecialLocations.GotSpecialLocationTypesMessage);
        assertTrue(SpecialLocations.get().getTypes().contains(1001));
        SpecialLocations.get().fetchSpecialLocations(context, null);
        assertTrue(stub.await(SpecialLocations.GotSpecialLocationsMessage.class, SpecialLocations.FailedToGetSpecialLocationsMessage.class)
                instanceof SpecialLocations.GotSpecialLocationsMessage);
        assertEquals(4, SpecialLocations.get().getSpecialLocations().size());

        AtomicReference<Object> result = new AtomicReference<>();
        // This callback takes a downloaded flag and an error. The flag is stored on success, and
        // awaitCallback returns null for it because a Boolean is not an Exception.
        EventsDestinations.get().fetchEventsDestinations(context, (downloaded, exception) -> result.set(exception != null ? exception : downloaded));
        assertNull(awaitCallback(result));
        assertEquals(Boolean.TRUE, result.get());
        EventDestination festival = EventsDestinations.get().getEvents().get(0);
        assertEquals(1, EventsDestinations.get().getDestinations().size());
        // eventDestination finds an event by its id and gives null for an id it lacks.
        assertEquals(festival, EventsDestinations.get().eventDestination(301));
        assertNull(EventsDestinations.get().eventDestination(999));
        assertEquals(2, festival.getDates().size());
        // An event's dates are joined as a range with " - ", and a destination without dates gives
        // an empty string.
        assertTrue(festival.eventDatesString().contains(" - "));
        assertTrue(EventsDestinations.get().getDestinations().get(0).eventDatesString().isEmpty());
    }

    @Test
    public void volunteerProfilesAreCheckedSavedAndDeleted() throws Exception {
        // This class does not sign out before each test, so it signs in only if no member is
        // signed in yet.
        if (!User.get(context).isLoggedIn()) {
            User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
            assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInDoneMessage);
        }
        VolunteerProfile profile = new VolunteerProfile();
        profile.setName("Evenings");
        profile.setPickup(place("Downtown", "OR", 44.0505, -123.0890));
        profile.setDropoff(place("Gateway", "OR", 44.0857, -122.9943));
        profile.setFromDate(new Date());
        // The day is added to the profile's own list with from and to times of 1020 and 1140,
        // which are checked again after the save.
        VolunteerDayTimes monday = new VolunteerDayTimes(1);
        monday.setInclude(true);
        monday.setFromTime(1020);
        monday.setToTime(1140);
        profile.getDaysTimes().add(monday);

        AtomicReference<Object> result = new AtomicReference<>();
        // Without an about text the save fails, and the error code is kept on the shared
        // VolunteerProfiles instance.
        VolunteerProfiles.get().saveVolunteerProfile(context, profile, exception -> result.set(exception != null ? exception : "done"));
        assertNotNull(awaitCallback(result));
        assertEquals(10, VolunteerProfiles.get().getSaveProfileErrorCode());

        profile.setAbout("I drive home past Gateway.");
        result.set(null);
        VolunteerProfiles.get().saveVolunteerProfile(context, profile, exception -> result.set(exception != null ? exception : "done"));
        assertNull(awaitCallback(result));
        // A successful save resets the error code to 0.
        assertEquals(0, VolunteerProfiles.get().getSaveProfileErrorCode());
        // The saved profile is read back as the last one in the list, with its name, times and
        // drop-off coordinates kept.
        VolunteerProfile saved = VolunteerProfiles.get().getProfiles().get(VolunteerProfiles.get().getProfiles().size() - 1);
        assertEquals("Evenings", saved.getName());
        assertEquals(1020, saved.getDaysTimes().get(0).getFromTime());
        assertEquals(44.0857, saved.getDropoff().getLatitude(), 1e-9);

        int count = VolunteerProfiles.get().getProfiles().size();
        result.set(null);
        // Deleting removes exactly one profile from the shared list.
        VolunteerProfiles.get().deleteVolunteerProfile(context, saved, exception -> result.set(exception != null ? exception : "done"));
        assertNull(awaitCallback(result));
        assertEquals(count - 1, VolunteerProfiles.get().getProfiles().size());
    }

    @Test
    public void locateMeWaitsForAnAccurateFixFromTheLocationManager() throws Exception {
        // The permission is granted, and location and both providers are enabled, before locating
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocateMe.get(context).startLocatingMe(context);

        android.location.Location rough = new android.location.Location(LocationManager.GPS_PROVIDER);
        rough.setLatitude(44.0);
        rough.setLongitude(-123.0);
        rough.setAccuracy(500);
        rough.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(rough);
        // The accurate fix copies the rough one's provider and time and changes only the latitude
        // and accuracy.
        android.location.Location good = new android.location.Location(rough);
        good.setLatitude(44.0505);
        good.setAccuracy(10);
        shadowOf(locationManager).simulateLocation(good);

        // The reported latitude is the 10 m fix's, not the 500 m one's, so the rough fix was not
        // taken as the location.
        assertTrue(stub.await(LocateMe.GotMyLocationMessage.class, LocateMe.FailedToGetMyLocationMessage.class) instanceof LocateMe.GotMyLocationMessage);
        assertEquals(44.0505, LocateMe.get(context).getMyLocation().getLatitude(), 1e-9);
    }
}
