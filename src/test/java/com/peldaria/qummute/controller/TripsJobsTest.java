/*
 * Robolectric tests drive the app's Trips tab, and the Rides tab's trip posts, against a stub
 * server. Each test edits the stub's JSON before opening the app, acts through the views as a
 * member would, and then reads the same JSON back to check what the app sent. Static helpers walk
 * the window's view tree depth-first (texts, find, described, all, rowIn). tap, pick, tapMenu and
 * tapDay act on views and then settle the main looper. Tests mostly sign in through
 * signedInTripsTab and poll with AppDriver.await until server data or app singletons reach the
 * state they assert.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.GTFSFeeds;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TrackMe;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripSyncSettings;
import com.peldaria.qummute.model.TripsCalendar;
import com.peldaria.qummute.model.TripsSummary;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.Format;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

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
    /**
     * Fields initialize in textual order, so this rule already exists when the driver below is
     * constructed with it.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Used to look up string resources and to reach shadows of the application's system services
     * and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built over the stub rule; its openApp and selectTab are the entry points every test uses.
     */
    @Rule
    public final AppDriver driver = new AppDriver(stub);

    // Every text that a view tree shows, in order
    private static List<String> texts(View view) {
        // Walks in preorder, so texts come in layout order. Only the view's own visibility is
        // checked, so a visible TextView under a GONE parent still counts. EditText contents count
        // too, since EditText is a TextView.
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
        // The main looper is paused under Robolectric; advancing its clock one second runs posted
        // tasks and any delayed ones that fall due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Taps the nearest clickable view around the text shown
    private static void tap(View root, String text) {
        // Takes the first match in preorder; the assertion message lists every visible text so a
        // failing lookup shows what was on screen.
        View view = find(root, text);
        assertTrue(text + " not in " + texts(root), view != null);
        // A label is rarely clickable itself, so this climbs to the row or button that holds the
        // click listener.
        while (!view.hasOnClickListeners())
            view = (View)view.getParent();
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        // EditTexts are skipped so that text just typed into a search field, such as "Home" in
        // choosePlace, does not match the field instead of the search result. contentEquals
        // compares a styled CharSequence by its characters.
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
        // String.valueOf turns a missing description into "null", so a view without one never
        // matches a real description.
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
        // The root itself is included when it matches; an id of 0 matches every view of the type.
        if ((id == 0 || view.getId() == id) && type.isInstance(view))
            views.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                views.addAll(all(((ViewGroup)view).getChildAt(i), id, type));
        return views;
    }

    // Opens the place picker from the first empty address row, searches and picks a result
    private void choosePlace(View screen, String row, String search, String result) throws Exception {
        // The row label names the first empty address row, so calling this repeatedly fills the
        // rows in order.
        tap(screen, row);
        // The picker's search field is known only by its hint; if several fields carry that hint,
        // the last one found is used.
        EditText searchBar = null;
        for (EditText field : all(screen, 0, EditText.class))
            if (app.getString(R.string.choose_location_title).contentEquals(field.getHint()))
                searchBar = field;
        final EditText bar = searchBar;
        // Text typed before the field is enabled could be lost, so the search waits for it.
        AppDriver.await(bar::isEnabled);
        bar.setText(search);
        // The device's fix, which a place search is biased to
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.05);
        fix.setLongitude(-123.05);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Results arrive asynchronously, so this polls until the wanted entry is shown.
        AppDriver.await(() -> find(screen, result) != null);
        tap(screen, result);
        // The picker is gone once its current-location entry is no longer shown; only then is the
        // form back in front.
        AppDriver.await(() -> find(screen, app.getString(R.string.my_current_location_title)) == null);
        settle();
    }

    // The row of a form's list whose tag is its list item, once the list shows it
    private static View row(View form, int listItem) throws InterruptedException {
        // Only laid-out rows are children of a RecyclerView, which is why the tall screen
        // qualifier matters here.
        RecyclerView list = form.findViewById(R.id.recyclerview);
        AppDriver.await(() -> rowIn(list, listItem) != null);
        // Looked up again after the wait, because the lambda cannot hand its result out.
        return rowIn(list, listItem);
    }

    /**
     * Rows are tagged with boxed Integers, so equals compares by value; returns null while no
     * laid-out row carries the tag.
     */
    private static View rowIn(RecyclerView list, int listItem) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Integer.valueOf(listItem).equals(list.getChildAt(i).getTag()))
                return list.getChildAt(i);
        return null;
    }

    // Opens the spinner of a row as a user does and picks the entry showing the text
    private static void pick(View row, String text) {
        // Opening the spinner first mimics a user, then the entry is selected by the string form
        // of its item. A missing entry fails the test instead of leaving the old selection.
        BaseSpinner spinner = all(row, 0, BaseSpinner.class).get(0);
        spinner.performClick();
        for (int i = 0; i < spinner.getCount(); i++)
            if (text.contentEquals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    // Taps an item of the action bar's menu
    private static void tapMenu(BottomNavActivity bottomNav, int itemId) throws InterruptedException {
        // The support toolbar carries the AppCompat action bar id.
        Toolbar toolbar = bottomNav.findViewById(androidx.appcompat.R.id.action_bar);
        // The menu can be inflated after the screen opens, so this waits for the item.
        AppDriver.await(() -> toolbar.getMenu().findItem(itemId) != null);
        // performIdentifierAction returns true only when some handler took the item, so an
        // unhandled item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        settle();
    }

    private static View overlay(BottomNavActivity bottomNav) {
        // The first overlay frame holds the form or list a tap opened; requireView throws if that
        // fragment has no view yet.
        return bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1).requireView();
    }

    /**
     * Opens the app signed out, signs in the stub's demo member and waits for the stub to report
     * sign-in done before selecting the tab.
     */
    private BottomNavActivity signedInTripsTab() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        return bottomNav;
    }

    @Test
    public void theTripsTabAsksToJoinSignedOutAndShowsTheSyncServicesSignedIn() throws Exception {
        // The region's website is the one whose links the app opens
        stub.server().data("core").getJSONArray("brands").getJSONObject(0).put("base_url", "https://" + app.getString(R.string.qummute_website));
        // Opened signed out, the Trips tab offers only membership.
        BottomNavActivity bottomNav = driver.openApp();
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        View list = bottomNav.findViewById(R.id.recynclerView);
        // The list's texts are the assertion message so a failure shows what the tab listed.
        assertTrue(texts(list).toString(), texts(list).contains(app.getString(R.string.become_a_member)));

        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        // Leaving the tab and selecting it again makes it show again after sign-in.
        AppDriver.selectTab(bottomNav, R.id.action_me);
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        // The sync service rows depend on the settings fetched after sign-in, so the test waits
        // for their update date.
        AppDriver.await(() -> TripSyncSettings.get().getUpdatedDate() != null);
        settle();
        List<String> rows = texts(bottomNav.findViewById(R.id.recynclerView));
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.record_trip)));
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.strava)));
        assertFalse(rows.contains(app.getString(R.string.become_a_member)));

        // Fitbit on: its sign-in page opens, and the service sends the member back to the app with a code
        syncSwitch(bottomNav, app.getString(R.string.fitbit)).performClick();
        // Turning the switch on starts a browser activity; its data is the service's sign-in page.
        Uri page = shadowOf(bottomNav).getNextStartedActivity().getData();
        assertEquals("www.fitbit.com", page.getHost());
        assertEquals("fitbit-stub-client", page.getQueryParameter("client_id"));
        // Builds the redirect the service would send: its redirect URI plus the page's state and a
        // code.
        Uri back = Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("state", page.getQueryParameter("state")).appendQueryParameter("code", "fitbit-code-42").build();
        // A fresh activity receives the redirect as a browsable VIEW intent, as a link opened from
        // the browser would.
        BottomNavActivity backInApp = Robolectric.buildActivity(BottomNavActivity.class,
                new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE)).setup().get();
        // The member's sync entries on the stub, keyed by service; the test follows keys "10" and
        // "2".
        JSONObject sync = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONObject("sync");
        // syncSwitch returns null while the list is rebuilding, so the null check comes before the
        // checked state is read.
        AppDriver.await(() -> sync.has("10") && !TripSyncSettings.get().isGettingTripSyncSettings() && syncSwitch(backInApp, app.getString(R.string.fitbit)) != null
                && syncSwitch(backInApp, app.getString(R.string.fitbit)).isChecked());
        // The code handed back in the redirect is the one the app passes to the server.
        assertEquals("fitbit-code-42", sync.getJSONObject("10").getString("code"));

        // Strava off, confirmed
        syncSwitch(backInApp, app.getString(R.string.strava)).performClick();
        ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Turning Strava off needs the confirmation; the stub then drops its entry.
        AppDriver.await(() -> !sync.has("2"));
        settle();
        assertFalse(syncSwitch(backInApp, app.getString(R.string.strava)).isChecked());
        // Turning one service off leaves the other on.
        assertTrue(syncSwitch(backInApp, app.getString(R.string.fitbit)).isChecked());
    }

    // The switch of a trip sync service's row on the Trips tab
    private static SwitchCompat syncSwitch(BottomNavActivity bottomNav, String service) {
        // Climbs from the service's label until an ancestor holds a switch; returns null when the
        // label is not shown.
        View row = find(bottomNav.findViewById(R.id.recynclerView), service);
        while (row != null && all(row, R.id.switchButton, SwitchCompat.class).isEmpty())
            row = (View)row.getParent();
        return row == null ? null : all(row, R.id.switchButton, SwitchCompat.class).get(0);
    }

    @Test
    public void completedTripsShowTheMembersTrips() throws Exception {
        // Reads the completed-trips screen from the whole window, since the list opens outside the
        // tab's own list.
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.completed_trips));
        // Waits for a label given by its raw resource id.
        AppDriver.await(() -> texts(screen).contains(app.getString(2132020480)));
        // The server's four trips: one each by bike, transit, walking and driving alone
        List<String> summary = texts(screen);
        // The trip count sits seven texts after that label in layout order, so this depends on the
        // summary layout's order of texts.
        assertEquals(summary.toString(), "4", summary.get(summary.indexOf(app.getString(2132020480)) + 7));
    }

    @Test
    public void theSummarysTotalRowShowsTheTotalWhenBothRiderModesShareARow() throws Exception {
        // A trip as each of the two rider modes: six entries in the summary, five mode rows
        JSONArray trips = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("trips");
        // Each copy goes through toString so the new trip is a deep copy of the first. Ids become
        // 100 + mode, giving 105 and 118.
        for (int mode : new int[]{5, 18})
            trips.put(new JSONObject(trips.getJSONObject(0).toString()).put("id", 100 + mode).put("mode", mode).put("modes", new JSONArray().put(mode)));
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.completed_trips));
        String total = app.getString(R.string.trips_fragment_total_title);
        // The summary grows from the server's four entries to six. The wait also needs loading
        // finished and the total row shown.
        AppDriver.await(() -> TripsSummary.get().getSummary().size() == 6 && !TripsSummary.get().isGettingSummary() && find(screen, total) != null);
        settle();
        // The total's count is the detail text beside the total title, under the same parent.
        TextView totalTrips = ((View)find(screen, total).getParent()).findViewById(R.id.title_icon_detail_detail_text_view);
        assertEquals("6", totalTrips.getText().toString());
    }

    @Test
    public void theCalendarShowsTripsHolidaysAndDaysOff() throws Exception {
        // The calendar test begins from the signed-in Trips tab.
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.calendar));
        // Holidays show as views described by their name.
        AppDriver.await(() -> described(screen, "Christmas Day") != null);
        assertEquals(View.VISIBLE, described(screen, "Christmas Day").getVisibility());
        assertTrue(texts(screen).contains("12/25"));

        // 12/24 is a day off already: the day's sheet offers only its removal
        View sheet = tapDay(screen, "12/24");
        // A day that is already off offers no add option.
        assertEquals(View.GONE, sheet.findViewById(R.id.calendar_option_add_dayoff_layout).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.calendar_option_remove_dayoff_layout).getVisibility());
        // Dismissed so the next tapDay reads a fresh sheet.
        ShadowDialog.getLatestDialog().dismiss();
        // Monday and Tuesday of that week off too
        tapDay(screen, "12/21").findViewById(R.id.calendar_option_add_dayoff_layout).performClick();
        JSONArray daysOff = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("days_off");
        // The week row of 12/21 then shows two day-off icons, 12/21 and 12/24.
        AppDriver.await(() -> daysOff.length() == 2 && daysOffShown(screen, "12/21") == 2);
        tapDay(screen, "12/22").findViewById(R.id.calendar_option_add_dayoff_layout).performClick();
        // 12/22 is in the same week, so that row now shows three.
        AppDriver.await(() -> daysOff.length() == 3 && daysOffShown(screen, "12/22") == 3);

        // Christmas, observed: removed, then observed again, the day's sheet offering the other each time
        JSONObject member = stub.server().data("trips").getJSONObject("members").getJSONObject("1");
        // The first pass removes the holiday and expects it unobserved, the second adds it back
        // and expects it observed.
        for (boolean observed : new boolean[]{false, true}) {
            // When the holiday is observed, the sheet offers its removal; when it is not, it
            // offers to add it.
            View option = tapDay(screen, "12/25").findViewById(observed ? R.id.calendar_option_add_holiday_layout : R.id.calendar_option_remove_holiday_layout);
            assertEquals(View.VISIBLE, option.getVisibility());
            option.performClick();
            // Waits for the calendar singleton to hold the new state before the server record is
            // checked.
            AppDriver.await(() -> TripsCalendar.get().getHolidays().stream().anyMatch(holiday -> holiday.getName().equals("Christmas Day") && holiday.isObserved() == observed));
            settle();
            // The server keeps one entry per holiday, holding the loop's value as a boolean.
            assertEquals("{\"2026359\":" + observed + "}", member.getJSONObject("holiday_observed").toString());
        }
        View christmas = tapDay(screen, "12/25");
        assertEquals(View.VISIBLE, christmas.findViewById(R.id.calendar_option_remove_holiday_layout).getVisibility());
        // The sheet's heading uses an en dash between weekday and date.
        assertTrue(texts(christmas).contains("Friday \u2013 Dec 25, 2026"));
        ShadowDialog.getLatestDialog().dismiss();
        // 12/2 has a trip: a day off there asks first, and Delete deletes the day's trip
        tapDay(screen, "12/2").findViewById(R.id.calendar_option_add_dayoff_layout).performClick();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming adds the fourth day off and deletes the trip, leaving three of the server's
        // four.
        AppDriver.await(() -> daysOff.length() == 4 && member.optJSONArray("trips").length() == 3);
    }

    // Taps a day of the calendar's week rows as a user does, and returns the day's sheet
    private static View tapDay(View screen, String date) {
        // The date label's parent is the week row, which takes the touch.
        View dateText = find(screen, date);
        com.peldaria.qummute.view.WeekdayView week = (com.peldaria.qummute.view.WeekdayView)dateText.getParent();
        // The row is drawn once onto an offscreen bitmap before the touch, so anything it sets up
        // while drawing is in place.
        week.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(week.getWidth(), week.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // getLeft is relative to the week row, so x = label left + 2 lands inside that day's cell;
        // y = 2 stays in the row's top edge.
        week.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, dateText.getLeft() + 2, 2, 0));
        // The down event marks the day and the click then opens its sheet.
        week.performClick();
        settle();
        // The sheet is found through its add-day-off layout, which exists even when hidden; its
        // root view holds every option.
        return ShadowDialog.getLatestDialog().findViewById(R.id.calendar_option_add_dayoff_layout).getRootView();
    }

    // How many days off the week row of the date shows
    private int daysOffShown(View screen, String date) {
        // Counts only visible icons that carry the day-off description; 0 when the date is not
        // shown.
        int shown = 0;
        View dateText = find(screen, date);
        for (android.widget.ImageView icon : dateText == null ? new ArrayList<android.widget.ImageView>() : all((View)dateText.getParent(), 0, android.widget.ImageView.class))
            if (icon.getVisibility() == View.VISIBLE && app.getString(R.string.day_off_default_label).contentEquals(String.valueOf(icon.getContentDescription())))
                shown++;
        return shown;
    }

    @Test
    public void tripProfilesAndVerifiedTripProfilesListTheMembersProfiles() throws Exception {
        // Trip profiles, then verified profiles, are both opened from the Trips tab.
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.trip_details));
        AppDriver.await(() -> texts(screen).contains("Bike to work"));
        // Back returns to the Trips tab, so the second list opens from the tab as the first did.
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        settle();
        tap(screen, app.getString(R.string.track_trips));
        // The verified profile list loads asynchronously.
        AppDriver.await(() -> texts(screen).contains("Bus to work"));
        settle();
        tap(screen, "Bus to work");
        // A verified profile's details carry the verified label.
        assertTrue(texts(screen).contains(app.getString(R.string.verified_trip_profile)));
    }

    @Test
    public void aWalletLinkOpensTheWalletForASignedInMember() throws Exception {
        // Signs in first, so the link below reaches a signed-in app.
        signedInTripsTab();
        // A link to the website's wallet path, sent as a browsable VIEW intent to a new activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app.getString(R.string.qummute_website) + "/wallet"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        BottomNavActivity bottomNav = Robolectric.buildActivity(BottomNavActivity.class, link).setup().get();
        View screen = bottomNav.getWindow().getDecorView();
        // The wallet screen opens with its title and shows its not-implemented message.
        AppDriver.await(() -> texts(screen).contains(app.getString(R.string.not_implemented_message)));
        assertTrue(texts(screen).contains(app.getString(R.string.title_wallet)));
    }

    @Test
    public void aRecurringTripOfTwoModesIsRecordedWithItsTimes() throws Exception {
        // With trip times required, the form includes the time rows picked further down.
        stub.server().data("core").getJSONArray("brands").getJSONObject(0).put("require_trip_time", true);
        // A third saved place, Office, offered as the trip's last place.
        stub.server().data("core").getJSONArray("saved_locations").put(new JSONObject().put("member_id", 1).put("id", 5002).put("type", 3)
                .put("name", "Office").put("address1", "225 5th St").put("city", "Springfield").put("state", "OR").put("zip", "97477")
                .put("latitude", 44.0455).put("longitude", -123.0235));
        // Location is granted and on, so the place picker can use the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BottomNavActivity bottomNav = signedInTripsTab();
        // Saved places an earlier test of this JVM cached are fetched anew, as at a fresh start
        Locations.get().refreshLocations(app);
        stub.await(Locations.GotLocationsMessage.class);
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.record_trip));
        View form = overlay(bottomNav);
        // Row tags are the form's list item numbers; row 3 is the mode spinner.
        pick(row(form, 3), "Multimode Trip");
        // The "Select" row has gone and the spinner still shows the chosen mode
        assertTrue(texts(row(form, 3)).toString().contains("Multimode Trip"));
        // Taps the entry showing "2" in row 4.
        find(row(form, 4), "2").performClick();
        settle();
        // Recorded before any place is chosen
        tap(form, app.getString(R.string.record_trip));
        assertTrue(texts(form).contains(app.getString(R.string.label_select_valid_location)));

        // Three places fill the trip's address rows in order, starting at Home and ending at the
        // Office.
        choosePlace(screen, app.getString(R.string.label_select_address), "Home", "Home");
        choosePlace(screen, app.getString(R.string.label_select_address), "Gym", "Gym");
        choosePlace(screen, app.getString(R.string.label_select_address), "Office", "Office");
        // The server record below shows the yes answers as commuting and round trip.
        find(row(form, 14), app.getString(R.string.yes)).performClick();
        find(row(form, 15), app.getString(R.string.yes)).performClick();
        find(row(form, 22), app.getString(R.string.yes)).performClick();
        settle();
        // Rows 17 and 19 are the departure and return time spinners.
        pick(row(form, 17), "7:45 AM");
        pick(row(form, 19), "5:30 PM");
        // Tapping Friday toggles it, and the expected days [1,2,3,4] show it ends unselected.
        row(form, 30).findViewById(R.id.friday).performClick();
        // The name is typed straight into the name field, without a tap.
        all(row(form, 31), 0, EditText.class).get(0).setText("Walk and bus to work");
        tap(form, app.getString(R.string.record_trip));

        // The server keeps it as a weekly trip profile: walk then transit, Monday to Thursday
        JSONArray profiles = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("profiles");
        // The new profile joins the stub's one existing profile.
        AppDriver.await(() -> profiles.length() == 2);
        JSONObject profile = profiles.getJSONObject(1);
        assertEquals("Walk and bus to work", profile.getString("name"));
        // Walk then transit, in the order they were chosen.
        assertEquals("[7,13]", profile.getJSONArray("modes").toString());
        assertEquals("Office", profile.getString("destination"));
        assertTrue(profile.getBoolean("commuting") && profile.getBoolean("roundTrip"));
        // Times are stored as minutes after midnight: 7 * 60 + 45 = 465 and 17 * 60 + 30 = 1050.
        assertEquals(7 * 60 + 45, profile.getInt("departTime"));
        assertEquals(17 * 60 + 30, profile.getInt("returnTime"));
        // Weekly recurrence days, Monday to Thursday.
        assertEquals("[1,2,3,4]", profile.getJSONObject("recurrence").getJSONArray("days").toString());
    }

    @Test
    public void aCompletedTripIsEditedAndAnotherDeleted() throws Exception {
        // The bike and transit trips were made two days ago, within the days a trip may be changed
        JSONArray trips = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("trips");
        // 2 * 86400000 ms is two days, so both trips fall inside the window in which a trip may
        // still be changed.
        for (int i = 0; i < 2; i++)
            trips.getJSONObject(i).put("departDate", System.currentTimeMillis() - 2 * 86400000L).put("date", System.currentTimeMillis() - 2 * 86400000L);
        // The bike trip's home 9 miles out, farther than the server's 5 miles for a walk
        trips.getJSONObject(0).getJSONArray("locations").getJSONObject(0).put("longitude", -122.91);
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.completed_trips));
        // The completed list groups trips by mode; Bike opens that mode's trips.
        AppDriver.await(() -> texts(screen).contains("Bike"));
        tap(screen, "Bike");
        AppDriver.await(() -> texts(screen).contains("Home → Downtown Office"));
        tap(screen, "Home → Downtown Office");
        // The trip's options sheet offers edit and delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.li_trip_options_edit_trip_layout).performClick();
        settle();
        View form = overlay(bottomNav);
        // The mode becomes Walk and row 15 is answered no, which the server keeps as a one-way
        // trip.
        pick(row(form, 3), "Walk");
        find(row(form, 15), app.getString(R.string.no)).performClick();
        settle();
        tap(form, app.getString(R.string.save_trip));
        AlertDialog longWalk = (AlertDialog)ShadowDialog.getLatestDialog();
        // Saving a walk longer than the limit warns first; the message is built from the same 5
        // miles.
        assertEquals(app.getString(R.string.record_trip_long_walk, Format.get().miles(app, 5, false)), ((TextView)longWalk.findViewById(android.R.id.message)).getText().toString());
        // Confirming the warning saves the trip anyway.
        longWalk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // optJSONObject keeps the poll going while the stub is still updating the list.
        AppDriver.await(() -> trips.optJSONObject(0).optJSONArray("modes").toString().equals("[7]"));
        assertFalse(trips.getJSONObject(0).getBoolean("roundTrip"));

        // Back returns to the modes, so the transit trip can be opened next.
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        settle();
        tap(screen, "Transit");
        AppDriver.await(() -> texts(screen).contains("Home → Downtown Office"));
        tap(screen, "Home → Downtown Office");
        // Deleting also asks for confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.li_trip_options_delete_trip_layout).performClick();
        settle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stub removes the deleted trip; id 3 moves up to index 1.
        AppDriver.await(() -> trips.length() == 3);
        assertEquals(3, trips.getJSONObject(1).getInt("id"));
        // With its only trip deleted, the Transit list shows the empty message.
        AppDriver.await(() -> texts(screen).contains(app.getString(R.string.no_trips_completed)));
    }

    @Test
    public void aTripPostWithAProhibitedWordIsRefusedAndTheOtherListed() throws Exception {
        // Location is granted so the Rides map can offer the trip from the member's home.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BottomNavActivity bottomNav = signedInTripsTab();
        // Trip posts open from the Rides tab's one-time trip, from the member's home to a saved place
        AppDriver.selectTab(bottomNav, R.id.action_rides);
        View map = bottomNav.currentRidesFragment().requireView();
        // The one-time trip type comes from a picker that opens in the overlay.
        map.findViewById(R.id.trip_type_layout).performClick();
        settle();
        tap(overlay(bottomNav), app.getString(R.string.one_time));
        // The destination is searched from a field in the action bar's custom view.
        map.findViewById(R.id.destination_text).performClick();
        settle();
        EditText search = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
        AppDriver.await(search::isEnabled);
        search.setText("Gym");
        AppDriver.await(() -> find(overlay(bottomNav), "Gym") != null);
        tap(overlay(bottomNav), "Gym");
        map.findViewById(R.id.trip_post).performClick();
        // Trip posts open in the first overlay; the post form opens over them in the second.
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof TripPostsFragment);
        settle();
        tap(overlay(bottomNav), app.getString(R.string.title_post_a_trip));
        View post = bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay2).requireView();
        BaseSpinner fromDate = post.findViewById(R.id.from_date_spinner);
        // Picks the third date offered, by the text the spinner itself shows.
        pick(fromDate, String.valueOf(fromDate.getItemAtPosition(2)));
        // Only the Bike and Transit switches are turned on; the server record shows walk left off.
        for (SwitchCompat mode : all(post, 0, SwitchCompat.class))
            if (texts((View)mode.getParent()).contains("Bike") || texts((View)mode.getParent()).contains("Transit"))
                mode.performClick();
        EditText message = all(post, 0, EditText.class).get(0);
        message.setText("Bus or bike buddy wanted, no spam");
        RecyclerView list = post.findViewById(R.id.recycler_view);
        // The post button is the list's last row and must be laid out before it can be tapped.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        tap(post, app.getString(R.string.trip_post_post_trip_button_title));
        // The server's refusal, not the progress dialog shown while posting
        AppDriver.await(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.trip_posts_error_post_prohibited_text)));
        ShadowDialog.getLatestDialog().dismiss();

        // Dropping ", no spam" is the only change from the refused message.
        message.setText("Bus or bike buddy wanted");
        tap(post, app.getString(R.string.trip_post_post_trip_button_title));
        // The member's posts list the new post by its route.
        AppDriver.await(() -> texts(overlay(bottomNav)).contains("Home → Gym"));
        // The member's earlier post and the new one
        assertTrue(texts(overlay(bottomNav)).contains("Home → Downtown Office"));
        // The stub already held one post, so the new one is at index 1.
        JSONObject posted = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("posts").getJSONObject(1);
        assertEquals("Bus or bike buddy wanted", posted.getString("message"));
        assertTrue(posted.getBoolean("bike") && posted.getBoolean("transit") && !posted.getBoolean("walk"));
    }

    // Agrees to the app's explanation and grants the permission the app then asks for
    private void agreeAndGrant(BottomNavActivity bottomNav, String permission) throws InterruptedException {
        // The app first explains the permission in a framework AlertDialog; the wait needs it
        // shown.
        AppDriver.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(bottomNav).getLastRequestedPermission();
        // Only the first requested permission is checked, which pins the order in which the app
        // asks.
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        // As on a device, precise location comes with approximate location
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system's permission screen answers the request
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // Robolectric records the request as an activity started for result; sending this answer
        // back to it makes the activity see the grant.
        shadowOf(bottomNav).receiveResult(shadowOf(bottomNav).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        settle();
    }

    // On a device with location on and the motion sensors that activity recognition needs, the
    // member turns auto-recording on for the profile Bus to work
    private BottomNavActivity turnOnAutoRecording() throws Exception {
        // Location and both providers on, and the step counter plus the motion sensors, so the app
        // offers auto-recording.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (int type : new int[]{Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION})
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
        // Sensors and location are set before the app starts.
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.track_trips));
        AppDriver.await(() -> texts(screen).contains("Bus to work"));
        settle();
        // Climbs from the profile's name until its row's switch is found.
        View profile = find(screen, "Bus to work");
        while (all(profile, R.id.switch_compat, SwitchCompat.class).isEmpty())
            profile = (View)profile.getParent();
        // Turning the switch on begins the chain of permission requests; location comes first
        // unless already granted.
        all(profile, R.id.switch_compat, SwitchCompat.class).get(0).performClick();
        return bottomNav;
    }

    // Grants the permissions asked after location; the server then records this device as
    // tracking the profile, and the tracker runs
    private void allowTheRestAndAwaitTracking(BottomNavActivity bottomNav) throws Exception {
        // Activity recognition, notifications, then background location, each after its own
        // explanation.
        agreeAndGrant(bottomNav, Manifest.permission.ACTIVITY_RECOGNITION);
        agreeAndGrant(bottomNav, Manifest.permission.POST_NOTIFICATIONS);
        agreeAndGrant(bottomNav, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The stub's first verified profile is Bus to work.
        JSONObject verified = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("verified").getJSONObject(0);
        AppDriver.await(() -> verified.optBoolean("tracking"));
        // The server records which device tracks the profile.
        assertEquals(Device.deviceId, verified.getString("deviceId"));
        // The tracker singleton reports running only after the server has recorded tracking.
        AppDriver.await(() -> TrackMe.get().tracking());
    }

    @Test
    public void autoRecordingAsksForEachPermissionAndStartsTracking() throws Exception {
        // With nothing granted, precise location is asked before the rest.
        BottomNavActivity bottomNav = turnOnAutoRecording();
        agreeAndGrant(bottomNav, Manifest.permission.ACCESS_FINE_LOCATION);
        allowTheRestAndAwaitTracking(bottomNav);
    }

    @Test
    public void withLocationAllowedAutoRecordingAsksForTheOtherPermissions() throws Exception {
        // Location already granted, so the first explanation is for activity recognition.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BottomNavActivity bottomNav = turnOnAutoRecording();
        allowTheRestAndAwaitTracking(bottomNav);
    }

    @Test
    public void aVerifiedTransitProfileIsAddedWithItsAgencies() throws Exception {
        // A second saved place, Mall, used as the new profile's destination.
        stub.server().data("core").getJSONArray("saved_locations").put(new JSONObject().put("member_id", 1).put("id", 5003).put("type", 3)
                .put("name", "Mall").put("address1", "3333 Gateway St").put("city", "Springfield").put("state", "OR").put("zip", "97477")
                .put("latitude", 44.0857).put("longitude", -122.9943));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Every permission auto-recording needs is granted up front, so saving needs no dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        BottomNavActivity bottomNav = signedInTripsTab();
        View screen = bottomNav.getWindow().getDecorView();
        tap(screen, app.getString(R.string.track_trips));
        AppDriver.await(() -> texts(screen).contains(app.getString(R.string.addVerifiedTrip)));
        tap(screen, app.getString(R.string.addVerifiedTrip));
        View form = overlay(bottomNav);
        RecyclerView list = form.findViewById(R.id.base_list_recycler_view);
        // The mode choice lists transit only once the feeds have loaded.
        AppDriver.await(() -> !GTFSFeeds.get().getFeeds().isEmpty() && rowIn(list, 3) != null);
        // Picks transit by the full name the app gives the transit mode.
        pick(rowIn(list, 3), TripModes.get().getTransit(app).getFullName());
        AppDriver.await(() -> rowIn(list, 4) != null);
        // Row 4 appears for transit and opens the agency list in the second overlay.
        tap(rowIn(list, 4), app.getString(R.string.no_agencies_selected));
        View agencies = bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay2).requireView();
        // Waits until the agency list shows Amtrak Cascades before tapping it and Lane Transit
        // District.
        AppDriver.await(() -> find(agencies, "Amtrak Cascades") != null);
        tap(agencies, "Lane Transit District");
        tap(agencies, "Amtrak Cascades");
        // Saving the agencies returns to the form.
        tapMenu(bottomNav, R.id.menu_item_save);
        settle();
        // Row 6 appears only after the save, and row 4 then names the chosen agencies.
        AppDriver.await(() -> rowIn(list, 6) != null);
        assertTrue(texts(rowIn(list, 4)).toString(), texts(rowIn(list, 4)).toString().contains("Lane Transit District"));

        // Home and Mall fill the two location rows in order.
        choosePlace(screen, app.getString(R.string.select_a_location), "Home", "Home");
        choosePlace(screen, app.getString(R.string.select_a_location), "Mall", "Mall");
        AppDriver.await(() -> rowIn(list, 14) != null);
        // Row 14 yes and row 15 no: the server record below shows commuting and a one-way trip.
        find(rowIn(list, 14), app.getString(R.string.yes)).performClick();
        settle();
        find(rowIn(list, 15), app.getString(R.string.no)).performClick();
        settle();
        // Saved without a name
        tap(rowIn(list, 18), app.getString(R.string.save));
        assertTrue(texts(form).toString(), texts(form).contains(app.getString(R.string.required_tag)));
        all(rowIn(list, 16), 0, EditText.class).get(0).setText("Bus to the mall");
        tap(rowIn(list, 18), app.getString(R.string.save));

        JSONArray verified = stub.server().data("trips").getJSONObject("members").getJSONObject("1").getJSONArray("verified");
        // The stub held one verified profile, so the new one is at index 1.
        AppDriver.await(() -> verified.length() == 2);
        JSONObject profile = verified.getJSONObject(1);
        assertEquals("Bus to the mall", profile.getString("name"));
        assertEquals(13, profile.getInt("mode"));
        // The two agencies tapped are stored as two feed ids.
        assertEquals("[1,2]", profile.getJSONArray("feeds").toString());
        assertTrue(profile.getBoolean("commuting") && !profile.getBoolean("roundTrip"));
        AppDriver.await(() -> texts(screen).contains("Bus to the mall"));
        // Saved with every permission granted, it is tracked on this device: the tracker runs
        assertEquals(Device.deviceId, profile.getString("deviceId"));
        AppDriver.await(() -> TrackMe.get().tracking());
    }
}
