/*
 * Runs the rides tab end to end under Robolectric against the stub server, with the geocoder
 * shadowed by GeocoderStandIn. Most tests go through planTrip, which grants location, picks a trip
 * type and fills the origin and destination through the search overlay. Along the way it feeds
 * simulated GPS fixes so that searches and the current-location choice can resolve. The tests then
 * check result counts, match cards and the fragments opened in the first overlay frame. The
 * helpers find views by the text they contain, tap the enclosing RecyclerView row, and use
 * reflection to read private fields of the planner and of the map library's objects. After each
 * test, the @After method signs out a signed-in member and nulls LocateMe's static instance.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.host.GeocoderStandIn;

/** The Rides tab's jobs, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
// A phone of today's size, so the lists show more than their first rows
@Config(shadows = GeocoderStandIn.class, qualifiers = "w411dp-h891dp")
public class RidesJobsTest {
    /**
     * Declared before the driver, which is built from it in its initializer.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The test's application, used for resources, permissions, the location service and the User
     * singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppDriver driver = new AppDriver(stub);

    /**
     * Opens the app signed out and switches to the rides tab. Tests that need a member sign in
     * afterwards.
     */
    private BottomNavActivity openRides() throws InterruptedException {
        BottomNavActivity bottomNav = driver.openApp();
        AppDriver.selectTab(bottomNav, R.id.action_rides);
        return bottomNav;
    }

    /**
     * Returns the fragment currently in the first overlay frame. When the frame is empty,
     * findFragmentById gives null and this throws a NullPointerException.
     */
    private static View overlay(BottomNavActivity bottomNav) {
        return bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1).requireView();
    }

    /** The first view under root whose text contains the given text. */
    private static View withText(View root, String text) {
        // Unlike a visibility-aware search, this one also matches text views that are not shown.
        // The first depth-first match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row of a list that shows the text, once it shows. */
    private static void tapRow(View root, String text) throws InterruptedException {
        // Waits for the text to appear, then climbs to the view whose parent is the RecyclerView
        // and clicks it. Text outside any list makes the climb reach the window root, where the
        // cast fails.
        AppDriver.await(() -> withText(root, text) != null);
        View row = withText(root, text);
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        AppDriver.idle();
    }

    /** The device's location stand-in reports a fix. */
    private void fix(double latitude, double longitude) {
        // Builds a GPS fix with 10 m accuracy, stamped with the current time. It is sent through
        // Robolectric's LocationManager shadow to the app's listeners, and idle then lets the app
        // handle it.
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppDriver.idle();
    }

    /**
     * Throws a NullPointerException if root holds no view with that id.
     */
    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    /**
     * A trip of the type (one-time unless given) from the searched origin to the searched
     * destination, or without one, to where the device is (3333 Gateway St).
     */
    private void allowLocation() {
        // Grants fine location and turns on location and both the GPS and network providers in the
        // shadow, so the app's permission checks pass and its location requests find enabled
        // providers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private View planTrip(BottomNavActivity bottomNav, String from, String to) throws InterruptedException {
        // Plans a one-time trip. The from and to values are search queries that must also appear
        // in the result rows.
        return planTrip(bottomNav, R.string.one_time, from, to);
    }

    /**
     * Fills the planner's three inputs in order: trip type, origin, then destination. The first
     * origin query is one that yields nothing, and the test waits for the no-results text before
     * typing the real query, which proves the search list is live. With to set to null, the
     * destination is the current location, resolved from the fix given after that row is tapped.
     */
    private View planTrip(BottomNavActivity bottomNav, int tripType, String from, String to) throws InterruptedException {
        allowLocation();
        TripPlannerFragment planner = (TripPlannerFragment) bottomNav.currentRidesFragment();
        View map = planner.requireView();
        tap(map, R.id.trip_type_layout);
        tapRow(overlay(bottomNav), app.getString(tripType));
        // The trip type overlay closes after a pick. Waiting for the frame to be empty keeps the
        // next overlay lookup from returning the old fragment.
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) == null);

        tap(map, R.id.origin_text);
        View picker = overlay(bottomNav);
        EditText search = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
        // Typing waits until the query box in the action bar's custom view is enabled.
        AppDriver.await(search::isEnabled);
        search.setText("Nowhere Blvd");
        fix(44.05, -123.09);
        TextView empty = picker.findViewById(R.id.list_empty_text_view);
        // Only once the no-results text shows is the frame's list known to be responding to
        // queries, so the real origin is typed next.
        AppDriver.await(() -> empty.getText().toString().equals(app.getString(R.string.no_results)));
        search.setText(from);
        tapRow(picker, from);
        TextView origin = map.findViewById(R.id.origin_text);
        AppDriver.await(() -> origin.getText().toString().contains(from));

        tap(map, R.id.destination_text);
        // The current-location row is picked first and the fix arrives afterwards, so the
        // destination resolves from that fix.
        if (to == null) {
            tapRow(overlay(bottomNav), app.getString(R.string.my_current_location_title));
            fix(44.0857, -122.9943);
        } else {
            EditText toSearch = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
            AppDriver.await(toSearch::isEnabled);
            toSearch.setText(to);
            // The fix is given at the same point as for the origin search, before the result row
            // is tapped.
            fix(44.05, -123.09);
            tapRow(overlay(bottomNav), to);
        }
        TextView destination = map.findViewById(R.id.destination_text);
        AppDriver.await(() -> destination.getText().toString().contains(to == null ? "3333 Gateway" : to));
        return map;
    }

    @Test
    public void tripPlannerFindsPlacesBySearchAndByLocationAndShowsRoutesAndMatches() throws Exception {
        View map = planTrip(openRides(), "125 E 8th Ave", null);
        AppDriver.await(() -> Matches.get().getUsersDrivingRoute() != null);
        float[] straight = new float[1];
        // The straight-line distance, in metres, from the origin's coordinates to the device fix.
        android.location.Location.distanceBetween(44.0505, -123.089, 44.0857, -122.9943, straight);
        // The driving route must be about 1.3 times the straight line, with 60 m of slack either
        // way.
        assertEquals(straight[0] * 1.3, Matches.get().getUsersDrivingRoute().getDistance(), 60);
        TextView carpoolers = map.findViewById(R.id.carpool_text);
        AppDriver.await(() -> !carpoolers.getText().toString().isEmpty());
        // Only commuters who offer a volunteer drive or a trip post match a one-time trip: none here
        assertEquals("0", carpoolers.getText().toString());
    }

    @Test
    public void carpoolMatchingLeadsFromATripToTheMatchedMember() throws Exception {
        BottomNavActivity bottomNav = openRides();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        // Both ends come from search, and the member is signed in first, so the trip can be
        // matched against other members' trips.
        View map = planTrip(bottomNav, "1585 E 13th Ave", "225 5th St");
        TextView carpoolers = map.findViewById(R.id.carpool_text);
        AppDriver.await(() -> !carpoolers.getText().toString().isEmpty());
        tap(map, R.id.carpool_layout);
        RecyclerView matches = map.findViewById(R.id.matches_recycler_view);
        AppDriver.await(() -> withText(matches, "earlybird") != null);
        View card = withText(matches, "earlybird");
        // Climbs to the card that is a direct child of the list, so the later lookups stay inside
        // this one match.
        while (card.getParent() != matches)
            card = (View) card.getParent();
        // The server's sum of the distances between the two origins and the two destinations
        assertTrue(withText(card, "0.2 mi") != null);
        // The card's more link opens the member screen in the overlay, and the activity's title
        // becomes the matched member's name.
        card.findViewById(R.id.moreTextView).performClick();
        AppDriver.idle();
        assertTrue(bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof MemberFragment);
        // The member screen of the match; its details stay out: see the lead's note (core has no member 103)
        assertEquals("earlybird", bottomNav.getTitle().toString());
    }

    /**
     * Runs after each test, including failed ones.
     */
    @After
    public void signOutAndForgetTheLocationClient() throws Exception {
        // Only tests that signed in need the sign-out; a signed-out state is left as it is.
        if (User.get(app).isLoggedIn())
            User.get(app).signOut(app);
        // LocateMe keeps the location client of the application it was first made with
        Field locateMe = LocateMe.class.getDeclaredField("sLocateMe");
        locateMe.setAccessible(true);
        locateMe.set(null, null);
    }

    @Test
    public void compareModesShowsTheCostsOfTheTrip() throws Exception {
        BottomNavActivity bottomNav = openRides();
        View map = planTrip(bottomNav, "125 E 8th Ave", null);
        View progress = map.findViewById(R.id.compare_progress_bar);
        // The compare entry is tapped only after its progress bar turns invisible.
        AppDriver.await(() -> progress.getVisibility() == View.INVISIBLE);
        tap(map, R.id.compare_layout);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof CompareModesFragment);
        AppDriver.idle();
        // The bike ride as the server routed it (11.1 km at 4.5 m/s) and what carpooling saves on the drive
        View modes = overlay(bottomNav);
        // The minutes come from the bike route's duration divided by 60 and rounded. For example,
        // 11.1 km at 4.5 m/s is about 2467 s, about 41 min, and 11.1 km is about 6.9 mi.
        AppDriver.await(() -> withText(modes, Math.round(Matches.get().getUsersBikeRoute().getDuration() / 60) + " min  •  6.9 mi") != null);
        assertTrue(withText(modes, "Saves $") != null);
    }

    @Test
    public void anEventIsPickedAsTheDestination() throws Exception {
        BottomNavActivity bottomNav = openRides();
        View map = bottomNav.currentRidesFragment().requireView();
        tap(map, R.id.trip_type_layout);
        // Choosing the events type must relabel the trip type, and the event list must load before
        // the destination is tapped.
        tapRow(overlay(bottomNav), app.getString(R.string.event_or_destination));
        TextView tripType = map.findViewById(R.id.trip_type_text);
        AppDriver.await(() -> tripType.getText().toString().equals(app.getString(R.string.events_and_destinations)));
        AppDriver.await(() -> !EventsDestinations.get().getEvents().isEmpty());
        tap(map, R.id.destination_text);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof EventsDestinationsFragment);
        View events = overlay(bottomNav);
        // The seed's festival runs two nights in July 2027 in Eugene
        AppDriver.await(() -> withText(events, "Riverfront Festival") != null);
        View row = withText(events, "Riverfront Festival");
        // The row's date and place sit beside the name under the same parent, so the search starts
        // there.
        assertTrue(withText((View) row.getParent(), "2027  •  Eugene, OR") != null);
        assertTrue(withText(events, "Gateway Medical Center") != null);
        tapRow(events, "Riverfront Festival");
        TextView destination = map.findViewById(R.id.destination_text);
        AppDriver.await(() -> destination.getText().toString().contains("Riverfront Festival"));
        // The picked event's id is stored in the match criteria.
        assertEquals(301, Matches.get().getCriteria().getEventDestinationId());
    }

    /** Taps an item of the action bar's menu. */
    private static void tapMenu(BottomNavActivity bottomNav, int itemId) throws InterruptedException {
        // Uses the action bar found by its AppCompat id and asserts that the menu handled the
        // item, unlike a lookup that walks the view tree.
        Toolbar toolbar = bottomNav.findViewById(androidx.appcompat.R.id.action_bar);
        AppDriver.await(() -> toolbar.getMenu().findItem(itemId) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        AppDriver.idle();
    }

    @Test
    public void transitShowsRoutesByCriteriaDirectionsAndApps() throws Exception {
        BottomNavActivity bottomNav = openRides();
        View map = planTrip(bottomNav, "125 E 8th Ave", null);
        AppDriver.await(() -> !Matches.get().getUsersTransitRoutes().isEmpty());
        tap(map, R.id.transit_layout);
        RecyclerView routes = map.findViewById(R.id.matches_recycler_view);
        // A card must show its construction info layout before the card's tip options are tapped.
        AppDriver.await(() -> routes.findViewById(R.id.construction_info_layout) != null);
        tap(map, R.id.card_item_tool_tip_option_2_text_view);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof TransitCriteriaFragment);
        BaseSpinner departArrive = overlay(bottomNav).findViewById(R.id.list_item_transit_criteria_date_time_spinner);
        // The spinner is clicked open before its selection is set, as a user would.
        departArrive.performClick();
        departArrive.setSelection(1);
        AppDriver.idle();
        tapMenu(bottomNav, R.id.menu_item_save);
        // Arrive by now: the server's route ends then
        AppDriver.await(() -> !Matches.get().getUsersTransitRoutes().isEmpty());
        Route route = Matches.get().getUsersTransitRoutes().get(0);
        // The depart time plus the duration in seconds, times 1000 to give ms, must equal the
        // criteria's time within 60000 ms, one minute.
        assertEquals(Matches.get().getTransitCriteria().getDateTime().getTime(), route.getDepartTime().getTime() + route.getDuration() * 1000, 60000);
        // Last, the provider without schedules whose area holds the trip (not the coast's): its card tells of it
        routes.scrollToPosition(Matches.get().getUsersTransitRoutes().size() - 1);
        // Scrolling to the last position lays out that card so its text can be found.
        AppDriver.await(() -> withText(routes, "Valley Dial-a-Ride") != null);
        // Exactly one route has the provider source.
        assertEquals(1, Matches.get().getUsersTransitRoutes().stream().filter(found -> "provider".equals(found.getSource())).count());
        ((View) withText(routes, "Valley Dial-a-Ride").getParent()).performClick();
        // The card's click opens an alert whose message describes that provider.
        AppDriver.idle();
        assertEquals("Rides booked a day ahead.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the alert and scrolling back lays out the first card again so its
        // construction info can be tapped.
        routes.scrollToPosition(0);
        AppDriver.idle();

        AppDriver.await(() -> routes.findViewById(R.id.construction_info_layout) != null);
        // Expanding the construction info reveals the outage mention, and tapping that opens the
        // directions.
        tap(routes, R.id.construction_info_layout);
        tap(routes, R.id.outage_mention_text_view);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof TransitDirectionsFragment);
        View directions = overlay(bottomNav);
        // The seed's line 11 from the stop nearest the origin to the one nearest the destination, and the app that sells its passes
        AppDriver.await(() -> withText(directions, "Eugene Station") != null);
        assertTrue(withText(directions, "Gateway Mall") != null);
        // Signed out, the app's offer asks to sign in first
        tapRow(directions, "Valley Ticket");
        assertEquals(app.getString(R.string.not_logged_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        tapRow(directions, "Valley Ticket");
        // Signed in, the same row now opens an offer titled with the app's name, whose message
        // names the line it needs.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Valley Ticket", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("needs 11."));
        // Confirming the offer starts an activity whose data is a deep link carrying the origin's
        // latitude.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(shadowOf(bottomNav).getNextStartedActivity().getDataString().startsWith("valleyticket://plan?from=44.05"));
    }

    /** A field of an object, for the map stand-in that keeps its markers and listeners to itself. */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField is called on the given class, not on the owner's runtime class, so a
        // field declared in a superclass is reached by passing that superclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Turns on the switch of the map options row that shows the title. */
    private static void switchOn(View options, String title) throws InterruptedException {
        // The switch sits in the same row as the title, so it is found through the title's parent.
        AppDriver.await(() -> withText(options, title) != null);
        ((ViewGroup) withText(options, title).getParent()).findViewById(R.id.list_item_map_options_title_icon_info_switch_switch).performClick();
        AppDriver.idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapOptionsShowTheServersSpecialLocationsWithAnInfoWindow() throws Exception {
        BottomNavActivity bottomNav = openRides();
        TripPlannerFragment planner = (TripPlannerFragment) bottomNav.currentRidesFragment();
        tap(planner.requireView(), R.id.options_menu);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof MapOptionsFragment);
        switchOn(overlay(bottomNav), app.getString(R.string.park_and_ride));
        switchOn(overlay(bottomNav), app.getString(R.string.bike_share_locations));
        tapMenu(bottomNav, R.id.menu_item_save);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) == null);
        // The planner's map and the map's marker list are private, so both are read by reflection.
        GoogleMap map = (GoogleMap) field(planner, TripPlannerFragment.class, "mMap");
        List<Marker> markers = (List<Marker>) field(map, GoogleMap.class, "mMarkers");
        // The two layers turned on show the seed's park and ride and bike share; the chargers stay off
        List<String> shown = new ArrayList<>();
        Marker bikeShare = null;
        // Only markers tagged with a SpecialLocation and with their private visible flag set
        // count. The markers of a layer left off are not visible.
        for (Marker marker : markers)
            if (marker.getTag() instanceof SpecialLocation && (boolean) field(marker, Marker.class, "mVisible")) {
                shown.add(((SpecialLocation) marker.getTag()).getName());
                // The marker whose location type matches this code is kept for the click below.
                if (((SpecialLocation) marker.getTag()).getLocationType() == 1002)
                    bikeShare = marker;
            }
        // Sorted because the order of the marker list is not part of the check.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Downtown Bike Share", "Springfield Station Park and Ride"), shown);
        ((GoogleMap.OnMarkerClickListener) field(map, GoogleMap.class, "mOnMarkerClickListener")).onMarkerClick(bikeShare);
        // The marker click listener is called directly, as the map would on a tap. The test then
        // waits for the info window's title view to show.
        AppDriver.await(() -> planner.requireView().findViewById(R.id.txtTitle) != null
                && planner.requireView().findViewById(R.id.txtTitle).isShown());
        assertEquals("Valley Bikes", ((TextView) planner.requireView().findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(((TextView) planner.requireView().findViewById(R.id.txtAddress)).getText().toString().startsWith("Downtown Bike Share\n125 E 8th Ave"));
    }

    /** Taps the first link in the text views under root. */
    private static void tapLink(View root) {
        // Only a text view whose text is Spanned can hold ClickableSpans. Within one text view,
        // only its first span is fired.
        if (root instanceof TextView && ((TextView) root).getText() instanceof Spanned) {
            ClickableSpan[] links = ((Spanned) ((TextView) root).getText()).getSpans(0, ((TextView) root).length(), ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(root);
                AppDriver.idle();
                return;
            }
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                tapLink(((ViewGroup) root).getChildAt(i));
    }

    @Test
    public void aCommuteFindsAVanpoolAndItsProviders() throws Exception {
        BottomNavActivity bottomNav = openRides();
        View map = planTrip(bottomNav, R.string.commute, "125 E 8th Ave", null);
        TextView vanpools = map.findViewById(R.id.vanpool_text);
        AppDriver.await(() -> !vanpools.getText().toString().isEmpty());
        // The vanpool count for this commute is one.
        assertEquals("1", vanpools.getText().toString());
        tap(map, R.id.vanpool_layout);
        RecyclerView matches = map.findViewById(R.id.matches_recycler_view);
        // The card names the van's operator, its distance and its open seats
        tapRow(matches, "Valley Vanpools");
        // Climbs to the card that is a direct child of the list so the distance check stays inside
        // it.
        View card = withText(matches, "Valley Vanpools");
        while (card.getParent() != matches)
            card = (View) card.getParent();
        assertTrue(withText(card, "0.2 mi") != null);
        tap(card, R.id.moreTextView);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof VanpoolFragment);
        View vanpool = overlay(bottomNav);
        // The seed's van: its days, round trip and open seats, then the operator and contact
        assertTrue(withText(vanpool, "Mon - Fri") != null);
        assertTrue(withText(vanpool, "Valley Vanpools") != null);
        assertTrue(withText(vanpool, "dana@vanpool.example") != null);
        // The toggle collapses the van's details, so the contact text is no longer in the view
        // tree.
        tap(vanpool, R.id.toggle_view_container);
        assertTrue(withText(vanpool, "dana@vanpool.example") == null);
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();

        // The last card tells of the region's vanpool providers
        matches.scrollToPosition(matches.getAdapter().getItemCount() - 1);
        // Idle lets the list lay out the last card before its link is searched.
        AppDriver.idle();
        tapLink(matches);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof VanpoolProvidersFragment);
        View providers = overlay(bottomNav);
        AppDriver.await(() -> withText(providers, "Commute Vans") != null);
        tapRow(providers, "Valley Vanpools");
        // Tapping a provider row starts a view activity for the provider's web address, which
        // Robolectric records as the next started activity.
        assertEquals("https://vanpool.example", shadowOf(bottomNav).getNextStartedActivity().getDataString());
    }

    @Test
    public void volunteerDriversAreFilteredByTheRidersNeeds() throws Exception {
        BottomNavActivity bottomNav = openRides();
        View map = planTrip(bottomNav, "125 E 8th Ave", null);
        TextView volunteers = map.findViewById(R.id.volunteer_provider_text);
        AppDriver.await(() -> !volunteers.getText().toString().isEmpty());
        tap(map, R.id.volunteer_provider_layout);
        RecyclerView providers = map.findViewById(R.id.matches_recycler_view);
        AppDriver.await(() -> withText(providers, "Neighbors Drive") != null);
        // The coast's drivers don't serve this trip
        assertTrue(Matches.get().getVolunteerProviders().stream().noneMatch(provider -> provider.getName().equals("Coast Neighbors")));
        // The second card, Valley Wheels, lies to the right
        providers.scrollToPosition(1);
        // Idle after scrolling lets the second card be laid out so its name can be found.
        AppDriver.idle();
        assertTrue(withText(providers, "Valley Wheels") != null);
        // The card count before filtering. The wheelchair filter must remove exactly one card.
        int cards = providers.getAdapter().getItemCount();
        // A rider in a wheelchair: only the provider whose drivers take one stays
        tap(map, R.id.card_item_tool_tip_option_1_text_view);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof VolunteerProvidersCriteriaFragment);
        View criteria = overlay(bottomNav);
        AppDriver.await(() -> withText(criteria, app.getString(R.string.standard_wheelchair)) != null);
        ((ViewGroup) withText(criteria, app.getString(R.string.standard_wheelchair)).getParent()).findViewById(R.id.volunteer_provider_switch).performClick();
        // Saving the criteria refilters the list, and the wait below checks that it holds one card
        // fewer.
        tapMenu(bottomNav, R.id.menu_item_save);
        AppDriver.await(() -> providers.getAdapter().getItemCount() == cards - 1);
        providers.scrollToPosition(0);
        AppDriver.idle();
        assertTrue(withText(providers, "Neighbors Drive") != null);
        // The last card leads to the informational providers
        providers.scrollToPosition(providers.getAdapter().getItemCount() - 1);
        AppDriver.idle();
        tapLink(providers);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof VolunteerProvidersInformationalFragment);
        View informational = overlay(bottomNav);
        AppDriver.await(() -> withText(informational, "Ride Line") != null);
        tapRow(informational, "Senior Ride Finder");
        assertEquals("https://ridefinder.example", shadowOf(bottomNav).getNextStartedActivity().getDataString());
    }

    /** The shown fragment of the class, once there is one. */
    private static <T> T awaitFragment(BottomNavActivity bottomNav, Class<T> type) throws InterruptedException {
        // The array holds the result because a lambda can capture only effectively final locals.
        // If several resumed fragments match, the last one in the manager's list wins.
        Object[] found = new Object[1];
        AppDriver.await(() -> {
            for (androidx.fragment.app.Fragment fragment : bottomNav.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.isResumed())
                    found[0] = fragment;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void aVolunteerDriverSavesAProfileOnceItHasAPickupPlace() throws Exception {
        // The first activity serves only to sign in. The link then builds a second
        // BottomNavActivity from a VIEW intent.
        driver.openApp();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        // The volunteer link of an email opens the app on the member's volunteer profiles
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qummute.com/account/volunteer"));
        // The BROWSABLE category is set as it would be for a link opened from a browser or an
        // email.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        BottomNavActivity bottomNav = Robolectric.buildActivity(BottomNavActivity.class, link).setup().get();
        AppDriver.idle();
        awaitFragment(bottomNav, VolunteerFragment.class);
        tapMenu(bottomNav, R.id.menu_volunteer_action_add);
        VolunteerProfileFragment profile = awaitFragment(bottomNav, VolunteerProfileFragment.class);
        // Saved with no pickup place yet: the form points at the pickup field
        tapMenu(bottomNav, R.id.save_menu_item);
        AppDriver.await(() -> withText(profile.requireView(), app.getString(R.string.add_driver_ride_no_pickup)) != null);

        // From the university to Springfield Station, Tuesdays 7:30 to 15:00, January to June 2027
        RecyclerView form = profile.requireView().findViewById(R.id.recycler_view);
        // Rows are addressed by adapter position. The date months count from zero, as
        // DatePickerDialog takes them, so 0 and 5 are the first and sixth months.
        pickPlace(bottomNav, row(form, 1).findViewById(R.id.list_item_text_view), "1585 E 13th Ave");
        pickPlace(bottomNav, row(form, 2).findViewById(R.id.list_item_text_view), "225 5th St");
        pickDate(row(form, 6).findViewById(R.id.list_item_text_view), 2027, 0, 4);
        pickDate(row(form, 7).findViewById(R.id.list_item_text_view), 2027, 5, 30);
        ((CompoundButton) row(form, 8).findViewById(app.getResources().getIdentifier("day_switch_1", "id", app.getPackageName()))).setChecked(true);
        AppDriver.idle();
        // Day and time controls are found by id names resolved at runtime through getIdentifier.
        // Each time spinner is opened by a raw ACTION_DOWN at (1,1).
        for (String spinner : new String[]{"from_spinner_1", "to_spinner_1"}) {
            View time = row(form, 8).findViewById(app.getResources().getIdentifier(spinner, "id", app.getPackageName()));
            time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            AppDriver.idle();
        }
        ((EditText) row(form, 12).findViewById(R.id.list_item_edit_text)).setText("Tuesday clinic runs");
        // Each save attempt is refused until its field is filled: first the pickup place, then the
        // about text.
        AppDriver.idle();
        // Saved with nothing about the driver: the form points at the about field
        tapMenu(bottomNav, R.id.save_menu_item);
        AppDriver.await(() -> withText(profile.requireView(), app.getString(R.string.volunteer_profile_about_empty_error_message)) != null);
        ((EditText) row(form, 10).findViewById(R.id.list_item_edit_text)).setText("Retired nurse, glad to drive to the clinic.");
        AppDriver.idle();
        // The third save passes both checks and returns to the list of profiles, which must show
        // the new profile's text.
        tapMenu(bottomNav, R.id.save_menu_item);
        // The list of the member's profiles, as the server now holds them
        VolunteerFragment volunteer = awaitFragment(bottomNav, VolunteerFragment.class);
        AppDriver.await(() -> withText(volunteer.requireView(), "Tuesday clinic runs") != null);
    }

    /** The row of a list at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the holder exist, because findViewHolderForAdapterPosition gives
        // null for a position that is not laid out, and reading itemView would then throw.
        list.scrollToPosition(position);
        AppDriver.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the place the search finds for the field. */
    private void pickPlace(BottomNavActivity bottomNav, View field, String place) throws InterruptedException {
        // The same flow as the planner's search, but the results show in the second overlay frame,
        // above the form.
        allowLocation();
        field.performClick();
        AppDriver.idle();
        EditText search = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
        AppDriver.await(search::isEnabled);
        search.setText(place);
        fix(44.05, -123.09);
        tapRow(bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay2).requireView(), place);
        AppDriver.await(() -> ((TextView) field).getText().toString().contains(place));
    }

    /** Sets the date in the picker the field opens. */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        AppDriver.idle();
        // The field's click is expected to show a DatePickerDialog as the latest dialog. Otherwise
        // this cast throws.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, and the positive button then applies the date.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }
}
