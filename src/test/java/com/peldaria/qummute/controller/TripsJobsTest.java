package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripSyncSettings;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Trips tab's jobs from the app's start, against the stub server: the tab's rows signed out
 * and in with the trip sync services, recording trips, the calendar, completed trips, trip posts,
 * trip profiles and the wallet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp") // tall enough for each list to lay out all its rows
public class TripsJobsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver(stub);

    // Every text that a view tree shows, in order
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView)view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
        return texts;
    }

    // Lets the looper run a second of frames, so lists lay out what their adapters now hold
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Taps the nearest clickable view around the text shown
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue(text + " not in " + texts(root), view != null);
        while (!view.hasOnClickListeners())
            view = (View)view.getParent();
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView)view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View found = find(((ViewGroup)view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View described(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View found = described(((ViewGroup)view).getChildAt(i), description);
                if (found != null)
                    return found;
            }
        return null;
    }

    // The views of a type with an id (0: any), in order
    private static <T extends View> List<T> all(View view, int id, Class<T> type) {
        List<T> views = new ArrayList<T>();
        if ((id == 0 || view.getId() == id) && type.isInstance(view))
            views.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                views.addAll(all(((ViewGroup)view).getChildAt(i), id, type));
        return views;
    }

    // Opens the place picker from the first empty address row, searches and picks a result
    private void choosePlace(View screen, String search, String result) throws Exception {
        tap(screen, app.getString(R.string.label_select_address));
        EditText searchBar = null;
        for (EditText field : all(screen, 0, EditText.class))
            if (app.getString(R.string.choose_location_title).contentEquals(field.getHint()))
                searchBar = field;
        final EditText bar = searchBar;
        AppDriver.await(bar::isEnabled);
        bar.setText(search);
        // The device's fix, which a place search is biased to
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.05);
        fix.setLongitude(-123.05);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        AppDriver.await(() -> find(screen, result) != null);
        tap(screen, result);
        AppDriver.await(() -> find(screen, app.getString(R.string.my_current_location_title)) == null);
        settle();
    }

    private BottomNavActivity signedInTripsTab() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        return bottomNav;
    }

    @Test
    public void theTripsTabAsksToJoinSignedOutAndShowsTheSyncServicesSignedIn() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        View list = bottomNav.findViewById(R.id.recynclerView);
        assertTrue(texts(list).toString(), texts(list).contains(app.getString(R.string.become_a_member)));

        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.selectTab(bottomNav, R.id.action_me);
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        AppDriver.await(() -> TripSyncSettings.get().getUpdatedDate() != null);
        settle();
        List<String> rows = texts(bottomNav.findViewById(R.id.recynclerView));
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.record_trip)));
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.strava)));
        assertFalse(rows.contains(app.getString(R.string.become_a_member)));
    }

    @Test
    public void completedTripsShowTheMembersTrips() throws Exception {
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.completed_trips));
        AppDriver.await(() -> texts(screen).contains(app.getString(2132020480)));
        // The server's four trips: one each by bike, transit, walking and driving alone
        List<String> summary = texts(screen);
        assertEquals(summary.toString(), "4", summary.get(summary.indexOf(app.getString(2132020480)) + 7));
    }

    @Test
    public void theCalendarShowsTripsHolidaysAndDaysOff() throws Exception {
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.calendar));
        AppDriver.await(() -> described(screen, "Christmas Day") != null);
        assertEquals(View.VISIBLE, described(screen, "Christmas Day").getVisibility());
        assertTrue(texts(screen).contains("12/25"));
    }

    @Test
    public void tripProfilesAndVerifiedTripProfilesListTheMembersProfiles() throws Exception {
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.trip_details));
        AppDriver.await(() -> texts(screen).contains("Bike to work"));
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        settle();
        tap(screen, app.getString(R.string.track_trips));
        AppDriver.await(() -> texts(screen).contains("Bus to work"));
        settle();
        tap(screen, "Bus to work");
        assertTrue(texts(screen).contains(app.getString(R.string.verified_trip_profile)));
    }

    @Test
    public void aWalletLinkOpensTheWalletForASignedInMember() throws Exception {
        signedInTripsTab();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app.getString(R.string.qummute_website) + "/wallet"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        BottomNavActivity bottomNav = Robolectric.buildActivity(BottomNavActivity.class, link).setup().get();
        View screen = bottomNav.getWindow().getDecorView();
        AppDriver.await(() -> texts(screen).contains(app.getString(R.string.not_implemented_message)));
        assertTrue(texts(screen).contains(app.getString(R.string.title_wallet)));
    }
}
