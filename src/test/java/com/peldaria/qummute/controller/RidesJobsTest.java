package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.host.GeocoderStandIn;

/** The Rides tab's jobs, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class RidesJobsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver(stub);

    private BottomNavActivity openRides() throws InterruptedException {
        BottomNavActivity bottomNav = driver.openApp();
        AppDriver.selectTab(bottomNav, R.id.action_rides);
        return bottomNav;
    }

    private static View overlay(BottomNavActivity bottomNav) {
        return bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1).requireView();
    }

    /** The first view under root whose text contains the given text. */
    private static View withText(View root, String text) {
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
        AppDriver.await(() -> withText(root, text) != null);
        View row = withText(root, text);
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        AppDriver.idle();
    }

    /** The device's location stand-in reports a fix. */
    private void fix(double latitude, double longitude) {
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppDriver.idle();
    }

    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    /**
     * A one-time trip from the searched origin to the searched destination, or without one, to
     * where the device is (3333 Gateway St).
     */
    private View planTrip(BottomNavActivity bottomNav, String from, String to) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TripPlannerFragment planner = (TripPlannerFragment) bottomNav.currentRidesFragment();
        View map = planner.requireView();
        tap(map, R.id.trip_type_layout);
        tapRow(overlay(bottomNav), app.getString(R.string.one_time));
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) == null);

        tap(map, R.id.origin_text);
        View picker = overlay(bottomNav);
        EditText search = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
        AppDriver.await(search::isEnabled);
        search.setText("Nowhere Blvd");
        fix(44.05, -123.09);
        TextView empty = picker.findViewById(R.id.list_empty_text_view);
        AppDriver.await(() -> empty.getText().toString().equals(app.getString(R.string.no_results)));
        search.setText(from);
        tapRow(picker, from);
        TextView origin = map.findViewById(R.id.origin_text);
        AppDriver.await(() -> origin.getText().toString().contains(from));

        tap(map, R.id.destination_text);
        if (to == null) {
            tapRow(overlay(bottomNav), app.getString(R.string.my_current_location_title));
            fix(44.0857, -122.9943);
        } else {
            EditText toSearch = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
            AppDriver.await(toSearch::isEnabled);
            toSearch.setText(to);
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
        android.location.Location.distanceBetween(44.0505, -123.089, 44.0857, -122.9943, straight);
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
        View map = planTrip(bottomNav, "1585 E 13th Ave", "225 5th St");
        TextView carpoolers = map.findViewById(R.id.carpool_text);
        AppDriver.await(() -> !carpoolers.getText().toString().isEmpty());
        tap(map, R.id.carpool_layout);
        RecyclerView matches = map.findViewById(R.id.matches_recycler_view);
        AppDriver.await(() -> withText(matches, "earlybird") != null);
        View card = withText(matches, "earlybird");
        while (card.getParent() != matches)
            card = (View) card.getParent();
        // The server's sum of the distances between the two origins and the two destinations
        assertTrue(withText(card, "0.2 mi") != null);
        card.findViewById(R.id.moreTextView).performClick();
        AppDriver.idle();
        assertTrue(bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof MemberFragment);
        // The member screen of the match; its details stay out: see the lead's note (core has no member 103)
        assertEquals("earlybird", bottomNav.getTitle().toString());
    }

    @After
    public void signOutAndForgetTheLocationClient() throws Exception {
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
        AppDriver.await(() -> progress.getVisibility() == View.INVISIBLE);
        tap(map, R.id.compare_layout);
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof CompareModesFragment);
        AppDriver.idle();
        // The bike ride as the server routed it (11.1 km at 4.5 m/s) and what carpooling saves on the drive
        View modes = overlay(bottomNav);
        assertTrue(withText(modes, Math.round(Matches.get().getUsersBikeRoute().getDuration() / 60) + " min  •  6.9 mi") != null);
        assertTrue(withText(modes, "Saves $") != null);
    }
}
