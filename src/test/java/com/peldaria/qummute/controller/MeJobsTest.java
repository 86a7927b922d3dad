/*
 * Robolectric tests that drive the Me tab and its account screens as a member does, by tapping
 * rows, typing into fields and picking from drop-downs. Each test then checks both the screens and
 * the stub server's live JSON data. The private helpers find what is on top (top, screen), scroll
 * its RecyclerView to the wanted row (findRow, row, list) and act on that row (tapRow, fill, pick,
 * tapMenu, tapIn), idling the main looper after each action so fragment changes and server answers
 * get handled. Most tests call openApp, then signIn, then openAccount with a row tag.
 * forgetTheModels resets the process-wide models after each test.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.DashboardBadges;
import com.peldaria.qummute.model.DashboardImpact;
import com.peldaria.qummute.model.DoNotContact;
import com.peldaria.qummute.model.DoNotDisturb;
import com.peldaria.qummute.model.EPAVehicles;
import com.peldaria.qummute.model.EmailNotifications;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.LocationAutocomplete;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.MemberAutoComplete;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.Format;

import org.json.JSONObject;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.host.GeocoderStandIn;

/**
 * The Me tab's jobs from the app's start, against the stub server: sign in and out, join, the
 * dashboard, the profile, the password, the vehicles with the EPA lookup and deleting the account.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * Declared above driver because AppDriver's constructor takes this rule, and field
     * initialisers run in declaration order.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The application of the current Robolectric run, used here for strings, system services,
     * permissions and the User model.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppDriver driver = new AppDriver(stub);

    // The views of the screen on top of the Me tab (the last one added)
    private static View screen(BottomNavActivity bottomNav) {
        // getView returns null when the top fragment has not created its view yet, and findAll
        // would then throw. Callers only reach this after the looper has idled.
        return top(bottomNav).getView();
    }

    // The screen on top: the second overlay, the first, else the tab's own
    private static Fragment top(BottomNavActivity bottomNav) {
        // The second overlay is checked first because it sits above the first. With both overlays
        // empty, the selected tab decides: More, else Trips, else the Me tab's fragment, which is
        // also what a Rides or Rewards selection falls back to.
        for (int container : new int[]{R.id.frame_layout_overlay2, R.id.frame_layout_overlay1}) {
            Fragment fragment = bottomNav.getSupportFragmentManager().findFragmentById(container);
            if (fragment != null)
                return fragment;
        }
        return bottomNav.moreTabSelected() ? bottomNav.currentMoreFragment() : bottomNav.tripsTabSelected() ? bottomNav.currentTripsFragment() : bottomNav.currentMeFragment();
    }

    // Scrolls the screen's list until a row tagged with the id (or showing the text) shows, and taps it
    private static void tapRow(BottomNavActivity bottomNav, Object id) throws InterruptedException {
        // row waits up to 10 s for the matching row. The tap is then followed by an idle so that
        // its posted results run before the caller continues.
        row(bottomNav, id).performClick();
        AppDriver.idle();
    }

    // The row of the screen's list tagged with the id or showing the text, once it shows
    private static View row(BottomNavActivity bottomNav, Object id) throws InterruptedException {
        // Stays null until a pass finds a match, which is also the loop's condition for going on.
        View row = null;
        // Rows may still be on their way from the server
        for (long end = System.currentTimeMillis() + 10000; row == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Each pass lets 10 ms of main-looper time run before searching, and the loop's update
            // sleeps 10 ms of real time, giving server answers a chance to arrive. The loop ends
            // at the first match or after 10 s.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // The id matches a row whose tag equals it, or any TextView in the row whose text
            // equals it. An Integer such as 33 can only match a tag, since it never equals a
            // String text.
            row = findRow(bottomNav, view -> id.equals(view.getTag()) || findAll(view, TextView.class).stream().anyMatch(text -> id.equals(text.getText().toString())));
        }
        // Without a match in 10 s the test fails here with the id in the message, rather than with
        // a null pointer later.
        if (row == null)
            throw new AssertionError("No row " + id);
        return row;
    }

    // Scrolls the screen's list row by row to the first that matches (null when none does)
    private static View findRow(BottomNavActivity bottomNav, java.util.function.Predicate<View> match) throws InterruptedException {
        // The list is looked up fresh on every call, so a screen that changed since the last call
        // is the one searched.
        RecyclerView list = list(bottomNav);
        // The item count is read on each pass, so rows added while scrolling are visited too.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // scrollToPosition only requests a layout. Measuring and laying out the list at a
            // fixed 480 by 2000 px runs that layout at once, so the row at this position is bound
            // and findViewByPosition can return it.
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            // findViewByPosition returns null for a position that is not laid out, and such a
            // position is skipped rather than matched.
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null && match.test(row))
                return row;
        }
        // A predicate that always returns false turns this method into a walk over every row.
        // fill, spinner and rowTexts rely on that to collect views.
        return null;
    }

    // The list of the screen on top of the Me tab (the one with an adapter)
    private static RecyclerView list(BottomNavActivity bottomNav) throws InterruptedException {
        List<RecyclerView> lists = new ArrayList<>();
        // Waits up to 10 s for a RecyclerView that has an adapter, since a screen may attach one
        // only after its data arrives. Lists without an adapter are ignored.
        AppDriver.await(() -> {
            // Cleared on each poll, so a failed pass leaves no stale entries behind for the next.
            lists.clear();
            for (RecyclerView list : findAll(screen(bottomNav), RecyclerView.class))
                if (list.getAdapter() != null)
                    lists.add(list);
            return !lists.isEmpty();
        });
        // The first such list in findAll's tree order is the one used.
        return lists.get(0);
    }

    /**
     * Walks from the view up through its parents to the row and returns false on any level that is
     * not VISIBLE. The view must lie inside the row, because the loop only stops when it reaches
     * the row.
     */
    private static boolean shown(View view, View row) {
        for (View v = view; v != row; v = (View) v.getParent())
            if (v.getVisibility() != View.VISIBLE)
                return false;
        return row.getVisibility() == View.VISIBLE;
    }

    /**
     * A depth-first, pre-order search: the view itself comes first, then its children in index
     * order. Results therefore follow the view tree order that fill and rowTexts depend on.
     */
    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    // Types into the screen's text fields in order
    private static void fill(BottomNavActivity bottomNav, String... values) throws InterruptedException {
        List<EditText> fields = new ArrayList<>();
        // Visits every row and gives each EditText, in tree order, the next value. A field already
        // filled is skipped, and once all values are used the remaining fields keep their text, so
        // fill(b, x, y) changes only the first two fields. An empty string still takes its field's
        // turn and leaves that field blank.
        findRow(bottomNav, row -> {
            for (EditText field : findAll(row, EditText.class))
                if (!fields.contains(field) && fields.size() < values.length) {
                    field.setText(values[fields.size()]);
                    fields.add(field);
                }
            return false;
        });
        // Idles after typing so the work that text watchers posted runs before the next step.
        AppDriver.idle();
    }

    // Taps the action bar item
    private static void tapMenu(BottomNavActivity bottomNav, int itemId) throws InterruptedException {
        // The toolbar is the support action bar's view, looked up by AppCompat's own id.
        Toolbar toolbar = bottomNav.findViewById(androidx.appcompat.R.id.action_bar);
        // An item stays disabled while the screen loads
        AppDriver.await(() -> toolbar.getMenu().findItem(itemId) != null && toolbar.getMenu().findItem(itemId).isEnabled());
        // performIdentifierAction returns false when nothing handled the item, and that fails the
        // test here.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        AppDriver.idle();
    }

    private static String dialogTitle() {
        // Reads the title of the latest AlertDialog that Robolectric recorded. If no alert has
        // been shown, getLatestAlertDialog returns null and this line throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    // Signs the demo member in from the Me tab's Sign In row
    private void signIn(BottomNavActivity bottomNav) throws InterruptedException {
        // Row tag 33 on the Me tab opens the sign-in form, as the first sign-in test checks. The
        // two values go to its email and password fields in order.
        tapRow(bottomNav, 33);
        fill(bottomNav, "demo@qummute.example", "commute123");
        // The form's menu item sends the sign-in, and the helper then waits for the stub's done
        // answer.
        tapMenu(bottomNav, R.id.menu_item_list_recycler);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.idle();
    }

    // Taps the view showing the text in the row that shows the label
    private static void tapIn(BottomNavActivity bottomNav, String label, String text) throws InterruptedException {
        // findRow returns null when no row shows the label, and the next line then throws. get
        // throws NoSuchElementException if the row has no view showing the text.
        View row = findRow(bottomNav, view -> findAll(view, TextView.class).stream().anyMatch(t -> label.equals(t.getText().toString())));
        findAll(row, TextView.class).stream().filter(t -> text.equals(t.getText().toString())).findFirst().get().performClick();
        AppDriver.idle();
    }

    // Opens the screen's nth drop-down list as a member does and picks the item (text or position)
    private static void pick(BottomNavActivity bottomNav, int index, Object item) throws InterruptedException {
        BaseSpinner spinner = spinner(bottomNav, index);
        // Clicking opens the drop-down as a member would, before the selection is set in code.
        spinner.performClick();
        // item matches either a position, when it is an Integer, or an entry's text through
        // String.valueOf. The loop does not stop at a match, so with duplicate entries the last
        // matching position is the one selected.
        for (int position = 0; position < spinner.getAdapter().getCount(); position++)
            if (item.equals(position) || item.equals(String.valueOf(spinner.getAdapter().getItem(position))))
                spinner.setSelection(position);
        AppDriver.idle();
        // The row may be bound again to a list without the prompt
        BaseSpinner shown = spinner(bottomNav, index);
        // Waits until the freshly found spinner reports the choice, checked by position or by
        // text, the same two ways the choice was matched.
        AppDriver.await(() -> item.equals(shown.getSelectedItemPosition()) || item.equals(String.valueOf(shown.getSelectedItem())));
    }

    private static BaseSpinner spinner(BottomNavActivity bottomNav, int index) throws InterruptedException {
        List<BaseSpinner> spinners = new ArrayList<>();
        // Collects every BaseSpinner of every row in tree order and drops repeats, so index counts
        // drop-downs down the whole screen. An index past the last spinner throws
        // IndexOutOfBoundsException.
        findRow(bottomNav, row -> { for (BaseSpinner spinner : findAll(row, BaseSpinner.class)) if (!spinners.contains(spinner)) spinners.add(spinner); return false; });
        return spinners.get(index);
    }

    // Taps the button in the row titled with the label
    private static void tapButtonOf(BottomNavActivity bottomNav, int label) throws InterruptedException {
        // Matching uses startsWith, so a row whose text begins with the label's text still counts
        // when more text follows it.
        String title = RuntimeEnvironment.getApplication().getString(label);
        // Only rows holding a textbutton_button are candidates. If none matches, findRow returns
        // null and the chained call throws.
        findRow(bottomNav, row -> row.findViewById(R.id.textbutton_button) != null && findAll(row, TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith(title)))
                .findViewById(R.id.textbutton_button).performClick();
        AppDriver.idle();
    }

    // Opens the member's profile from the account settings, once it arrived (signing the demo
    // member in first when no one is)
    private void openProfile(BottomNavActivity bottomNav) throws InterruptedException {
        // The User model keeps its sign-in across tests in the process, so this check avoids
        // signing in a second time.
        if (!User.get(app).isLoggedIn())
            signIn(bottomNav);
        // Row tag 19 of the account settings opens the profile screen, as the profile tests
        // assert.
        openAccount(bottomNav, 19);
        // The profile arrives from the server after the screen opens. Waiting here means the
        // fields hold the member's values before a test types into them.
        stub.await(User.GotProfileMessage.class);
        AppDriver.idle();
    }

    // Taps the address button that still asks for one (the organization's location)
    private static void tapSelectAddress(BottomNavActivity bottomNav) throws InterruptedException {
        // A button that still shows the select-address label has no address chosen yet, which
        // tells the organization's button apart from address buttons already filled.
        String select = RuntimeEnvironment.getApplication().getString(R.string.label_select_address);
        findRow(bottomNav, row -> row.findViewById(R.id.textbutton_button) != null
                && select.equals(((TextView) row.findViewById(R.id.textbutton_button)).getText().toString()))
                .findViewById(R.id.textbutton_button).performClick();
        AppDriver.idle();
    }

    // Checks the given answers in the profile's modes row
    private static void answerModes(BottomNavActivity bottomNav, int... buttons) throws InterruptedException {
        // The modes row is found through its bike-yes button. Each id given is then clicked in
        // turn inside that row, with no idle between clicks.
        View modes = findRow(bottomNav, row -> row.findViewById(R.id.list_item_profile_modes_radio_button_bike_yes) != null);
        for (int button : buttons)
            modes.findViewById(button).performClick();
    }

    // Opens a screen from the account settings (the Me tab's gear)
    private static void openAccount(BottomNavActivity bottomNav, int row) throws InterruptedException {
        // Opens the settings from the gear and checks that they are on top before tapping the row.
        tapMenu(bottomNav, R.id.menu_item_me_fragment_gear);
        assertTrue(top(bottomNav) instanceof AccountFragment);
        tapRow(bottomNav, row);
        // Waits until the screen on top is neither the settings nor the Me tab's own screen, which
        // means the screen the row opened has been pushed.
        AppDriver.await(() -> !(top(bottomNav) instanceof AccountFragment || top(bottomNav) instanceof MeFragment));
    }

    // The texts of the screen's list rows, scrolled through from the top
    private static List<String> rowTexts(BottomNavActivity bottomNav) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Visits each row from the top and keeps the non-empty texts it shows, in tree order.
        // Tests read a value as the text right after its label, texts.get(texts.indexOf(label) +
        // 1), or right before it with - 1.
        findRow(bottomNav, row -> {
            for (TextView text : findAll(row, TextView.class))
                if (shown(text, row) && text.getText().length() > 0)
                    texts.add(text.getText().toString());
            return false;
        });
        return texts;
    }

    // Whether the screen on top shows the text (a field's error callout, say)
    private static boolean shows(BottomNavActivity bottomNav, String text) {
        // isShown also needs every ancestor to be visible and attached, so hidden callouts don't
        // count. Only the top screen's views are searched, not dialogs.
        return findAll(screen(bottomNav), TextView.class).stream().anyMatch(view -> view.isShown() && text.contentEquals(view.getText()));
    }

    // The search field a screen puts in the action bar
    private static EditText searchBar(BottomNavActivity bottomNav) throws InterruptedException {
        // The search field sits in the action bar's custom view. The helper waits until the field
        // is enabled before returning it to callers that set its text.
        EditText search = bottomNav.getSupportActionBar().getCustomView().findViewById(R.id.edit_text_query);
        AppDriver.await(search::isEnabled);
        return search;
    }

    // Taps the switch in the row that shows the title
    private static void toggle(BottomNavActivity bottomNav, String title) throws InterruptedException {
        // Clicks the row's switch_view without idling. Callers idle later, through tapMenu or an
        // await.
        findRow(bottomNav, row -> findAll(row, TextView.class).stream().anyMatch(t -> title.equals(t.getText().toString())))
                .findViewById(R.id.switch_view).performClick();
    }

    // Names a picked place in the dialog that asks for it: a blank name can't be saved
    private static void nameLocation(String name) throws InterruptedException {
        // Waits until the naming dialog exists and is showing, since it may appear only after
        // later looper passes.
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.edit_text);
        // Emptying the field first checks that the positive button is disabled for a blank name
        // before the real name is typed.
        field.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    // The device's location: on, allowed, and where it is
    private void locateAt(double latitude, double longitude) {
        // Grants fine location, turns location and both the GPS and network providers on, and then
        // posts one GPS fix with 10 m accuracy stamped with the current time through the shadow
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        // Idles so that the listeners registered on the LocationManager receive the fix.
        AppDriver.idle();
    }

    @After
    public void forgetTheModels() throws Exception {
        // The models live as long as the process, a request left unanswered with them; each test
        // starts them as a new process would (LocateMe also keeps the location client of its application)
        Class<?>[] models = {LocateMe.class, Locations.class, DoNotContact.class, DoNotDisturb.class, Messages.class};
        // Each listed model holds its instance in a static field named s plus its simple name, so
        // LocateMe is cleared through sLocateMe. A model without such a field makes
        // getDeclaredField throw NoSuchFieldException, and the cleanup then fails.
        for (Class<?> model : models) {
            Field field = model.getDeclaredField("s" + model.getSimpleName());
            field.setAccessible(true);
            // The fields are static, so set needs no instance and takes null as its target.
            field.set(null, null);
        }
    }

    @Test
    public void signInWithAWrongThenTheRightPasswordAndSignOut() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        // Tag 33 is the Me tab's Sign In row.
        tapRow(bottomNav, 33);
        assertTrue(top(bottomNav) instanceof SignInEmailFragment);
        // A wrong password first. The stub answers with a failure, and the alert's title is
        // checked before the dialog is dismissed so the form is usable again.
        fill(bottomNav, "demo@qummute.example", "wrong-password");
        tapMenu(bottomNav, R.id.menu_item_list_recycler);
        stub.await(User.SignInFailedMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.sign_in_error_incorrect_credentials), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // The same form is filled again in place, and fill overwrites both fields.
        fill(bottomNav, "demo@qummute.example", "commute123");
        tapMenu(bottomNav, R.id.menu_item_list_recycler);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.idle();
        assertTrue(User.get(app).isLoggedIn());
        // A successful sign-in returns to the Me tab's own screen.
        assertTrue(top(bottomNav) instanceof MeFragment);

        tapMenu(bottomNav, R.id.menu_item_me_fragment_gear);
        // Row tag 25 in the account settings signs out directly, with no further screen.
        tapRow(bottomNav, 25);
        stub.await(User.SignOutDoneMessage.class);
        AppDriver.idle();
        assertTrue(!User.get(app).isLoggedIn());
    }

    @Test
    public void withoutThePersonalDashboardTheMeListsSignOutRowSignsOut() throws Exception {
        // Both brands, at indices 0 and 1 of the stub's brands array, get the personal dashboard
        // turned off before the app starts, so the branding fetched at launch already has it off.
        for (int brand = 0; brand < 2; brand++)
            stub.server().data("core").getJSONArray("brands").getJSONObject(brand).put("personal_dashboard", false);
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // Without the dashboard, the Me list shows a sign-out row, and the test finds that row by
        // its text.
        tapRow(bottomNav, app.getString(R.string.sign_out));
        stub.await(User.SignOutDoneMessage.class);
        assertTrue(!User.get(app).isLoggedIn());
    }

    @Test
    public void joinPicksARegionAndAPartnerOrganizationAndRefusesAnEmailInUse() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        // Tag 32 starts joining. The region, partner organization and affiliation are then picked
        // by their row texts, and each pick opens the next screen.
        tapRow(bottomNav, 32);
        tapRow(bottomNav, "Springfield, OR");
        assertTrue(top(bottomNav) instanceof PartnerOrgsFragment);
        tapRow(bottomNav, "Springfield Medical Center");
        assertTrue(top(bottomNav) instanceof PartnerOrgAffiliationsFragment);
        tapRow(bottomNav, "Student");
        assertTrue(top(bottomNav) instanceof JoinEmailFragment);

        // An address without its domain: the form points at the email field, nothing is sent
        org.json.JSONArray members = stub.server().data("core").getJSONArray("members");
        // The member count before submitting, used to show that a refused form sends nothing.
        int known = members.length();
        // Four fields in order: first name, last name, email and password. The email here lacks a
        // domain.
        fill(bottomNav, "Lucia", "Ferreira", "lucia.ferreira@", "bicycle42");
        tapMenu(bottomNav, R.id.menu_item_submit);
        assertTrue(shows(bottomNav, app.getString(R.string.notice_invalid_email)));
        assertEquals(known, members.length());

        fill(bottomNav, "Rosa", "Vance", "demo@qummute.example", "bicycle42");
        tapMenu(bottomNav, R.id.menu_item_submit);
        // An email already held by a member is refused by the server's check, and the refusal
        // appears as the alert's message rather than its title.
        stub.await(User.EmailCheckInUseMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.notice_user_email_in_use), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        fill(bottomNav, "Rosa", "Vance", "rosa@qummute.example", "bicycle42");
        tapMenu(bottomNav, R.id.menu_item_submit);
        stub.await(User.JoinDoneMessage.class);
        AppDriver.idle();
        assertTrue(User.get(app).isLoggedIn());
        // The new member is appended last in the stub's members array. Region 1, partner
        // organization 10 and affiliation 2 are the ids that the rows tapped above carry on the
        // server.
        org.json.JSONObject rosa = members.getJSONObject(members.length() - 1);
        assertEquals("rosa@qummute.example", rosa.getString("primary_email"));
        assertEquals("Rosa", rosa.getString("first_name"));
        assertEquals(1, rosa.getInt("region_id"));
        assertEquals(10, rosa.getInt("partner_org_id"));
        assertEquals(2, rosa.getInt("partner_org_affiliation_id"));
        assertTrue(top(bottomNav) instanceof MeFragment);
        // The new member's profile: a commuter's days are Monday to Friday
        openProfile(bottomNav);
        // Answering yes to the my-commute-is question shows the commute rows, with the default
        // commute days.
        tapIn(bottomNav, app.getString(R.string.my_commute_is), "Yes");
        List<String> texts = rowTexts(bottomNav);
        assertEquals("Mon, Tue, Wed, Thu, Fri", texts.get(texts.indexOf(Format.label(app.getString(R.string.TAG_label_commuteDays))) + 1));
    }

    @Test
    public void theDashboardShowsTheMembersActivityImpactsBadgesAndPoints() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // This first pass scrolls through every row before the waits, and its result is dropped.
        rowTexts(bottomNav);
        // The impact and badge answers can come in either order. The first await takes whichever
        // arrives first, and the second then waits for the other type.
        Object first = stub.await(DashboardImpact.GotDashboardImpactMessage.class, DashboardBadges.GotDashboardBadgesMessage.class);
        stub.await(first instanceof DashboardImpact.GotDashboardImpactMessage ? DashboardBadges.GotDashboardBadgesMessage.class : DashboardImpact.GotDashboardImpactMessage.class);
        AppDriver.idle();
        // Read again once both answers are in, so the values are bound into the rows.
        List<String> texts = rowTexts(bottomNav);
        // Each impact's value stands before its label: the member's benefit totals from the server
        assertEquals("310", texts.get(texts.indexOf(app.getString(R.string.impact_distance)) - 1));
        assertEquals("14", texts.get(texts.indexOf(app.getString(R.string.impact_gasoline)) - 1));
        assertEquals("5,200 calories", texts.get(texts.indexOf(app.getString(R.string.impact_energy)) - 1));
        assertEquals("$125", texts.get(texts.indexOf(app.getString(R.string.impact_money)) - 1));
        // The miles likened to the nearest of the server's distances (San Francisco to Los Angeles, 380)
        assertTrue(texts.contains(app.getString(R.string.miles_analogy_a, "San Francisco", "Los Angeles")));
        // Badge names and point totals are checked only by being present somewhere in the list.
        assertTrue(texts.contains("First Trip"));
        assertTrue(texts.contains("300 points"));
        assertTrue(texts.contains("250 points"));
    }

    @Test
    public void profileRefusesABlankFirstNameAndSavesTheNewNamesAndSmokerAnswer() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        openAccount(bottomNav, 19);
        assertTrue(top(bottomNav) instanceof ProfileFragment);
        stub.await(User.GotProfileMessage.class);
        AppDriver.idle();
        // Three fields in tree order. The second field, the first name, gets a single space, which
        // the screen refuses, so the server keeps the first name it had.
        fill(bottomNav, "demo_rider", " ", "Rider");
        tapMenu(bottomNav, R.id.saveMenuItem);
        JSONObject demo = stub.server().data("core").getJSONArray("members").getJSONObject(0);
        assertEquals("Dana", demo.getString("first_name"));

        fill(bottomNav, "demo_rider", "Danielle", "Rider-Moss");
        tapIn(bottomNav, app.getString(R.string.smoke), "No");
        // Position 1 of the first drop-down, the gender one. Together with the No smoker answer,
        // it gives the gender and smokes values asserted below.
        pick(bottomNav, 0, 1);
        tapMenu(bottomNav, R.id.saveMenuItem);
        // Saving waits for the change answer. The asserts below read the same live JSON object
        // fetched earlier, which the save has updated, and also the User model's first name.
        stub.await(User.ChangedProfileMessage.class);
        assertEquals("Danielle", demo.getString("first_name"));
        assertEquals("Rider-Moss", demo.getString("last_name"));
        assertEquals(2, demo.getInt("smokes"));
        assertEquals(2, demo.getInt("gender"));
        assertEquals("Danielle", User.get(app).getFirstName());
    }

    /**
     * Runs with GeocoderStandIn registered as a Robolectric shadow, as the tests that search
     * addresses do.
     */
    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void profileSavesTheAboutMeLanguagesCommuteDaysHomeOrganizationAndBaselineCommuteChosenOnTheirScreens() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        openProfile(bottomNav);
        // Each sub-screen opens from a button in the profile, is checked to be on top, and returns
        // to the profile through its own menu item.
        tapButtonOf(bottomNav, R.string.TAG_label_titleAboutMe);
        assertTrue(top(bottomNav) instanceof AboutMeFragment);
        fill(bottomNav, "Early riser, bikes the river path");
        tapMenu(bottomNav, R.id.doneMenuButton);
        tapButtonOf(bottomNav, R.string.TAG_label_captionLanguages);
        assertTrue(top(bottomNav) instanceof LanguagesFragment);
        // Tapping a language row toggles it, and two languages are chosen here.
        tapRow(bottomNav, app.getString(R.string.language_name_spanish));
        tapRow(bottomNav, app.getString(R.string.language_name_vietnamese));
        tapMenu(bottomNav, R.id.menu_action_save);
        // A commuter: the commute rows show
        tapIn(bottomNav, app.getString(R.string.my_commute_is), "Yes");
        String commuteDays = Format.label(app.getString(R.string.TAG_label_commuteDays));
        List<String> texts = rowTexts(bottomNav);
        assertEquals("Mon, Tue, Wed, Thu, Fri", texts.get(texts.indexOf(commuteDays) + 1));
        tapButtonOf(bottomNav, R.string.TAG_label_commuteDays);
        assertTrue(top(bottomNav) instanceof CommuteDaysFragment);
        // Starting from the Monday to Friday default, tapping Tuesday clears it and tapping Sunday
        // adds it. The screen then reads Sun, Mon, Wed, Thu, Fri, and the server holds the days 0,
        // 1, 3, 4 and 5.
        tapRow(bottomNav, "Tuesday");
        tapRow(bottomNav, "Sunday");
        tapMenu(bottomNav, R.id.menu_item_save);
        // A location fix is posted before the home picker opens and again after the query is
        // typed, so a fix is present whenever the picker asks for one.
        locateAt(44.0638, -123.1086);
        tapButtonOf(bottomNav, R.string.TAG_home_base_location);
        assertTrue(top(bottomNav) instanceof SelectLocationFragment);
        searchBar(bottomNav).setText("125 E 8th");
        locateAt(44.0638, -123.1086);
        tapRow(bottomNav, "125 E 8th Ave");
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        texts = rowTexts(bottomNav);
        assertEquals("Spanish and Vietnamese", texts.get(texts.indexOf(Format.label(app.getString(R.string.TAG_label_captionLanguages))) + 1));
        assertEquals("125 E 8th Ave, Eugene, OR 97401", texts.get(texts.indexOf(Format.label(app.getString(R.string.TAG_home_base_location))) + 1));
        assertEquals("Early riser, bikes the river path", texts.get(texts.indexOf(Format.label(app.getString(R.string.TAG_label_titleAboutMe))) + 1));
        assertEquals("Sun, Mon, Wed, Thu, Fri", texts.get(texts.indexOf(commuteDays) + 1));

        // A commuter names the organization, found by its name, and its location
        tapButtonOf(bottomNav, R.string.TAG_label_captionOrgProgram);
        assertTrue(top(bottomNav) instanceof SelectOrganizationFragment);
        // The search text matches only part of the organization's name.
        searchBar(bottomNav).setText("public schools");
        tapRow(bottomNav, "Springfield Public Schools");
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        // After an organization is chosen, its address button still asks for a location, and the
        // next screen lists that organization's locations.
        tapSelectAddress(bottomNav);
        assertTrue(top(bottomNav) instanceof SelectLocationFragment);
        tapRow(bottomNav, "District Office");
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        // The place pickers' searches left with them: none stays on the bus for location fixes
        AppDriver.idle();
        // Reads the private typesBySubscriber map of the default EventBus by reflection. Its keys
        // are the registered subscribers, and after both pickers closed none of them may be a
        // LocationAutocomplete.
        Field subscribers = org.greenrobot.eventbus.EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        assertFalse(((java.util.Map<?, ?>) subscribers.get(org.greenrobot.eventbus.EventBus.getDefault())).keySet().stream().anyMatch(LocationAutocomplete.class::isInstance));
        // Gender and smoker, the baseline commute (bus, 5 days), then each mode answered
        pick(bottomNav, 0, 1);
        tapIn(bottomNav, app.getString(R.string.smoke), "No");
        // The second and third drop-downs are the baseline mode and its number of days, both
        // picked by text.
        pick(bottomNav, 1, app.getString(R.string.activity_add_trip_bus));
        pick(bottomNav, 2, "5");
        // Each of the four modes gets one answer, and the answers come back on the server under
        // travel_criteria.
        answerModes(bottomNav, R.id.list_item_profile_modes_radio_button_rideshare_no, R.id.list_item_profile_modes_radio_button_bike_yes,
                R.id.list_item_profile_modes_radio_button_walk_no, R.id.list_item_profile_modes_radio_button_transit_yes);
        tapMenu(bottomNav, R.id.saveMenuItem);
        stub.await(User.ChangedProfileMessage.class);
        JSONObject demo = stub.server().data("core").getJSONArray("members").getJSONObject(0);
        assertEquals(2, demo.getInt("commuter"));
        assertEquals("Early riser, bikes the river path", demo.getString("about_me"));
        assertEquals(2, demo.getJSONArray("languages").length());
        // The commute days are collected into a TreeSet, so the order the server stored them in
        // doesn't matter and toString prints them sorted.
        java.util.Set<Integer> days = new java.util.TreeSet<>();
        for (int i = 0; i < demo.getJSONArray("commute_days").length(); i++)
            days.add(demo.getJSONArray("commute_days").getInt(i));
        assertEquals("[0, 1, 3, 4, 5]", days.toString());
        assertEquals("125 E 8th Ave", demo.getJSONObject("home").getString("address1"));
        // Organization 11 and location 111 are the ones chosen through the two searches.
        assertEquals(11, demo.getJSONObject("organization").getInt("id"));
        assertEquals(111, demo.getJSONObject("organization").getInt("selected_location_id"));
        assertEquals(8, demo.getInt("baseline_mode"));
        assertEquals(5, demo.getInt("baseline_days"));
        assertTrue(demo.getJSONObject("travel_criteria").getBoolean("bike"));
        assertFalse(demo.getJSONObject("travel_criteria").getBoolean("walk"));
        assertEquals(1, demo.getInt("time_zone_id"));
    }

    @Test
    public void anOrganizationThatVerifiesEmailsTakesOnlyAWorkAddressBeforeTheProfileIsSaved() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        openProfile(bottomNav);
        pick(bottomNav, 0, 1);
        tapIn(bottomNav, app.getString(R.string.smoke), "No");
        tapIn(bottomNav, app.getString(R.string.my_commute_is), "Yes");
        tapButtonOf(bottomNav, R.string.TAG_label_captionOrgProgram);
        searchBar(bottomNav).setText("medical");
        tapRow(bottomNav, "Springfield Medical Center");
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        tapSelectAddress(bottomNav);
        tapRow(bottomNav, "Main Campus");
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        // Its department and affiliation, the baseline commute, and each mode answered
        pick(bottomNav, 1, "Nursing");
        pick(bottomNav, 2, "Employee");
        pick(bottomNav, 3, app.getString(R.string.activity_add_trip_drive_alone));
        pick(bottomNav, 4, "3");
        answerModes(bottomNav, R.id.list_item_profile_modes_radio_button_rideshare_no, R.id.list_item_profile_modes_radio_button_bike_no,
                R.id.list_item_profile_modes_radio_button_walk_no, R.id.list_item_profile_modes_radio_button_transit_yes);
        tapMenu(bottomNav, R.id.saveMenuItem);
        // The member's addresses aren't the organization's: the app asks for an employee's address
        AlertDialog askEmail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.profile_newemailaddress_title), dialogTitle());
        EditText email = askEmail.findViewById(R.id.dialog_edittext);
        // An address on a subdomain of the organization's domain leaves the OK button disabled,
        // and an address on the exact domain enables it.
        email.setText("dana@students.springfieldmedical.example");
        assertFalse(askEmail.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        email.setText("dana@springfieldmedical.example");
        askEmail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the contact info change goes out first. The organization stays null on the server
        // until the verification notice is answered.
        stub.await(User.ChangedUserContactInfoMessage.class);
        AppDriver.idle();
        JSONObject demo = stub.server().data("core").getJSONArray("members").getJSONObject(0);
        assertEquals("dana@springfieldmedical.example", demo.getString("secondary_email"));
        assertEquals(JSONObject.NULL, demo.get("organization"));
        // Not verified yet: the notice, then the profile is saved with the organization
        assertEquals(app.getString(R.string.profile_verifyemail_title), dialogTitle());
        // Confirming the verification notice sends the profile with the organization's ids.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        stub.await(User.ChangedProfileMessage.class);
        assertEquals(10, demo.getJSONObject("organization").getInt("id"));
        assertEquals(101, demo.getJSONObject("organization").getInt("selected_location_id"));
        assertEquals(1, demo.getJSONObject("organization").getInt("selected_affiliation_id"));
        assertEquals(1, demo.getJSONObject("organization").getInt("selected_subgroup_id"));
        assertEquals(16, demo.getInt("baseline_mode"));
    }

    @Test
    public void aNamedOrganizationWhoseWebsiteIsKnownIsSwappedForTheKnownOneFoundThere() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        openProfile(bottomNav);
        tapIn(bottomNav, app.getString(R.string.my_commute_is), "Yes");
        tapButtonOf(bottomNav, R.string.TAG_label_captionOrgProgram);
        searchBar(bottomNav).setText("Springfield Schools");
        // Not in the list: the member names it
        tapRow(bottomNav, app.getString(R.string.none_above));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.dialog_about_edit_text)).setText("Springfield Schools");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        // The website button opens a dialog whose field takes the organization's site.
        tapButtonOf(bottomNav, R.string.TAG_label_captionOrgWebsite);
        AlertDialog website = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) website.findViewById(R.id.profileTextField)).setText("springfield.k12.example");
        website.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Its location: the website belongs to a known organization under another name
        tapSelectAddress(bottomNav);
        // The site belongs to a known organization, so the duplicates screen opens instead of the
        // location list.
        AppDriver.await(() -> top(bottomNav) instanceof DuplicateOrgsFragment);
        tapRow(bottomNav, "Springfield Public Schools");
        // The profile takes it once its details arrived
        AppDriver.await(() -> top(bottomNav) instanceof ProfileFragment);
        List<String> texts = rowTexts(bottomNav);
        // The profile's rows change once the known organization's details come back. The texts are
        // therefore read again every 10 ms with an idle, for up to 10 s, until its name shows.
        for (long end = System.currentTimeMillis() + 10000; !texts.contains("Springfield Public Schools") && System.currentTimeMillis() < end; texts = rowTexts(bottomNav)) {
            Thread.sleep(10);
            AppDriver.idle();
        }
        assertTrue(texts.contains("Springfield Public Schools"));
        // The name the member typed must no longer show once the known organization replaces it.
        assertFalse(texts.contains("Springfield Schools"));
    }

    @Test
    public void theEmailedLinkVerifiesTheAddressWithTheServersCodeButNotAnotherOne() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // The code the server sent with its verification email
        JSONObject demo = stub.server().data("core").getJSONArray("members").getJSONObject(0);
        // Gives the member an unverified primary email and a stored code in the stub. The loop
        // then tries a wrong code first and the stored code second.
        demo.put("primary_email_verify", 2).put("verify_email", true).put("email_verify_code", "482913");
        for (String code : new String[]{"000000", "482913"}) {
            // Each code goes into a browsable VIEW link that opens a new BottomNavActivity, the
            // way a tapped link in a mail would arrive.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qummute.com/email_verify?c=" + code));
            link.addCategory(Intent.CATEGORY_BROWSABLE);
            Robolectric.buildActivity(BottomNavActivity.class, link).setup();
            // Either answer ends the wait. The dialog title then shows which one came: verified
            // for the stored code, failed for the other.
            stub.await(User.VerifyEmailWithCodeDoneMessage.class, User.VerifyEmailWithCodeFailedMessage.class);
            AppDriver.idle();
            assertEquals(app.getString(code.equals("482913") ? R.string.email_verified_title : R.string.email_verified_fail_title), dialogTitle());
        }
        // After both tries, these two server fields hold the values left by the successful code.
        assertEquals(1, demo.getInt("primary_email_verify"));
        assertFalse(demo.getBoolean("verify_email"));
    }

    @Test
    public void passwordChangeRefusesAWrongCurrentPasswordAndSignsInWithTheNewOne() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        openAccount(bottomNav, 17);
        assertTrue(top(bottomNav) instanceof PasswordFragment);
        // Three fields in order: the current password, the new one, and the new one repeated. The
        // current password is wrong on this first try.
        fill(bottomNav, "not-my-password", "tandem2026", "tandem2026");
        tapMenu(bottomNav, R.id.action_save);
        stub.await(User.ChangePasswordFailedMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.dialog_password_changed_failed_title), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        fill(bottomNav, "commute123", "tandem2026", "tandem2026");
        tapMenu(bottomNav, R.id.action_save);
        stub.await(User.ChangePasswordDoneMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.dialog_password_changed_title), dialogTitle());
        // The stub keeps the new password in the member's record.
        assertEquals("tandem2026", stub.server().data("core").getJSONArray("members").getJSONObject(0).getString("password"));
    }

    @Test
    public void aSecondEmailRefusedWhenInvalidIsAddedWithAPhoneAndCheckedMailingAddressThenASupervisorAndAPhoto() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        JSONObject demo = stub.server().data("core").getJSONArray("members").getJSONObject(0);
        // Tag 15 opens the Emails screen, whose settings load from the server first.
        openAccount(bottomNav, 15);
        assertTrue(top(bottomNav) instanceof EmailsFragment);
        stub.await(EmailNotifications.GotEmailNotificationsMessage.class);
        AppDriver.idle();
        // A second address's switch with no second address: the screen offers to add one
        findRow(bottomNav, row -> row.findViewById(R.id.emails_whats_new_secondary_switch) != null).findViewById(R.id.emails_whats_new_secondary_switch).performClick();
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> top(bottomNav) instanceof ContactInfoFragment);
        stub.await(User.GotUserContactInfoMessage.class);
        AppDriver.idle();
        // Nine fields in the contact form's tree order, with empty strings for fields left blank.
        // The second email lacks a domain, so saving is refused on the screen.
        fill(bottomNav, "demo@qummute.example", "dana.rider@", "541-555-0123", "", "Dana Rider", "640 a st", "", "Springfield", "97477");
        tapMenu(bottomNav, R.id.nav_save_btn);
        // Only the first two fields are filled again, and the rest keep what the first fill typed.
        fill(bottomNav, "demo@qummute.example", "dana.rider@work.example");
        tapMenu(bottomNav, R.id.nav_save_btn);
        // The postal service's form of the address, picked in the address check
        AppDriver.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.suggested_address_text_view) != null);
        // The address check dialog is up and nothing is saved yet: the second email on the server
        // stays empty until a suggestion is picked.
        assertEquals("", demo.getString("secondary_email"));
        // Tapping the suggested form accepts the postal service's version of the address, which is
        // the form the mailing address fields then hold.
        ShadowDialog.getLatestDialog().findViewById(R.id.suggested_address_text_view).performClick();
        stub.await(User.ChangedUserContactInfoMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.dialog_title_contact_info_changed), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("dana.rider@work.example", demo.getString("secondary_email"));
        // The phone that was typed with dashes reaches the server as digits only.
        assertEquals("5415550123", demo.getString("phone"));
        assertEquals("640 A ST", demo.getJSONObject("mailing_address").getString("address1"));
        assertEquals("97477-4622", demo.getJSONObject("mailing_address").getString("zip"));
        // Back on the Emails screen, What's New goes to the second address too
        AppDriver.await(() -> top(bottomNav) instanceof MeFragment);
        // Row 15 again. Now that a second address exists, the switch changes the setting directly
        // instead of offering to add an address.
        openAccount(bottomNav, 15);
        stub.await(EmailNotifications.GotEmailNotificationsMessage.class);
        AppDriver.idle();
        findRow(bottomNav, row -> row.findViewById(R.id.emails_whats_new_secondary_switch) != null).findViewById(R.id.emails_whats_new_secondary_switch).performClick();
        stub.await(EmailNotifications.ChangedEmailNotificationsMessage.class);
        // Notification settings are keyed by member id as a string, here 1, with a secondary part
        // for the second address.
        JSONObject secondary = stub.server().data("core").getJSONObject("email_notifications").getJSONObject("1").getJSONObject("secondary");
        assertTrue(secondary.getBoolean("whatsNew"));
        assertFalse(secondary.getBoolean("features"));

        // Back out of Emails, then wait for the Me tab before opening the next account row.
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        AppDriver.await(() -> top(bottomNav) instanceof MeFragment);
        // Tag 21 opens the supervisor screen, whose data loads from the server first.
        openAccount(bottomNav, 21);
        assertTrue(top(bottomNav) instanceof SupervisorFragment);
        stub.await(User.GotUserSupervisorInfoMessage.class);
        AppDriver.idle();
        // A phone typed with dashes isn't taken, its digits are
        fill(bottomNav, "Omar", "Haddad", "omar.haddad@work.example", "541-555-0188", "42");
        tapMenu(bottomNav, R.id.menu_item_save);
        assertEquals("", demo.getJSONObject("supervisor").getString("last_name"));
        fill(bottomNav, "Omar", "Haddad", "omar.haddad@work.example", "5415550188", "42");
        tapMenu(bottomNav, R.id.menu_item_save);
        stub.await(User.ChangedSupervisorInfoMessage.class);
        AppDriver.idle();
        assertEquals("Haddad", demo.getJSONObject("supervisor").getString("last_name"));
        assertEquals("omar.haddad@work.example", demo.getJSONObject("supervisor").getString("email"));
        // An eleventh digit typed is dropped from the phone as from the field
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> top(bottomNav) instanceof MeFragment);
        openAccount(bottomNav, 21);
        stub.await(User.GotUserSupervisorInfoMessage.class);
        AppDriver.idle();
        fill(bottomNav, "Omar", "Haddad", "omar.haddad@work.example", "54155501999", "42");
        tapMenu(bottomNav, R.id.menu_item_save);
        stub.await(User.ChangedSupervisorInfoMessage.class);
        AppDriver.idle();
        assertEquals("5415550199", demo.getJSONObject("supervisor").getString("phone"));

        // A photo chosen from the library is uploaded; then deleted
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> top(bottomNav) instanceof MeFragment);
        // Tag 18 opens the photo screen.
        openAccount(bottomNav, 18);
        assertTrue(top(bottomNav) instanceof PhotoFragment);
        stub.await(User.GotPhotoInfoMessage.class);
        AppDriver.idle();
        tapRow(bottomNav, app.getString(R.string.action_add_photo));
        // Choosing the library option starts an activity for a result, and the test answers that
        // request further below.
        ShadowDialog.getLatestDialog().findViewById(R.id.selectFromLibraryLayout).performClick();
        AppDriver.idle();
        // A 600 by 600 blue bitmap is encoded as PNG and registered with the shadow content
        // resolver under this URI, so reading the picked URI yields a real image.
        android.net.Uri picked = android.net.Uri.parse("content://media/internal/images/media/7");
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(600, 600, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(android.graphics.Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png.toByteArray()));
        // Hands the URI back as the OK result of the intent the app started for a result, as a
        // picker would.
        shadowOf(bottomNav).receiveResult(shadowOf(bottomNav).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        stub.await(User.UploadedPhotoMessage.class);
        AppDriver.idle();
        // startsWith lets the stored photo path carry anything after the expected prefix.
        assertTrue(demo.getString("photo_url").startsWith("/public/photos/1.jpg"));
        tapRow(bottomNav, app.getString(R.string.action_delete_photo));
        stub.await(User.DeletedPhotoMessage.class);
        assertEquals("", demo.getString("photo_url"));
    }

    @Test
    public void aVehicleFromTheEPALookupJoinsTheList() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // Tag 22 opens the vehicles list, and the add item opens the EPA lookup form.
        openAccount(bottomNav, 22);
        assertTrue(top(bottomNav) instanceof VehiclesFragment);
        stub.await(Vehicles.GotVehiclesMessage.class);
        tapMenu(bottomNav, R.id.action_add_vehicle);
        assertTrue(top(bottomNav) instanceof VehicleAddFragment);
        stub.await(EPAVehicles.GotEPAVehicleYearsMessage.class);
        AppDriver.idle();
        // Year, make, model and options each load the next drop-down's list from the EPA lookup,
        // so every pick waits for its answer before the next pick.
        pick(bottomNav, 0, "2024");
        stub.await(EPAVehicles.GotEPAVehicleMakesMessage.class);
        AppDriver.idle();
        pick(bottomNav, 1, "Toyota");
        stub.await(EPAVehicles.GotEPAVehicleModelsMessage.class);
        AppDriver.idle();
        pick(bottomNav, 2, "Prius");
        stub.await(EPAVehicles.GotEPAVehicleOptionsMessage.class);
        AppDriver.idle();
        pick(bottomNav, 3, "Auto (AV-S6), 4 cyl, 2.0 L");
        // Position 3 of the fifth drop-down. Choosing it brings the vehicle's details, which
        // include the mpg figure.
        pick(bottomNav, 4, 3);
        stub.await(EPAVehicles.GotEPAVehicleDetailsMessage.class);
        AppDriver.idle();
        List<String> texts = rowTexts(bottomNav);
        // The mpg value follows its label, which carries a colon appended to it.
        assertEquals("57.0", texts.get(texts.indexOf(app.getString(R.string.vehicle_mpg) + ":") + 1));
        // 0 mpg: the form points at the field, nothing is sent
        EditText mpg = findAll(screen(bottomNav), EditText.class).stream().filter(field -> "57.0".contentEquals(field.getText())).findFirst().get();
        // Setting the field found by its text to 0 is refused by the form, so the member's vehicle
        // list on the server keeps the one vehicle it had.
        mpg.setText("0");
        tapMenu(bottomNav, R.id.add);
        assertTrue(shows(bottomNav, app.getString(R.string.error_specifies_invalid_mpg)));
        assertEquals(1, stub.server().data("me").getJSONObject("members").getJSONObject("1").getJSONArray("vehicles").length());
        mpg.setText("57.0");
        tapMenu(bottomNav, R.id.add);
        stub.await(Vehicles.SetPrimaryVehicleMessage.class);
        AppDriver.idle();
        // The new vehicle is second in the member's list, after the one already there, and it has
        // become primary.
        JSONObject added = stub.server().data("me").getJSONObject("members").getJSONObject("1").getJSONArray("vehicles").getJSONObject(1);
        assertEquals("Brown 2024 Toyota Prius", added.getString("name"));
        assertEquals(41003, added.getInt("epa_id"));
        assertEquals(57, added.getInt("mpg"));
        assertTrue(added.getBoolean("primary"));
        // The vehicle's options name their delete option
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> top(bottomNav) instanceof VehiclesFragment);
        // Tapping the vehicle's row opens its options dialog.
        tapRow(bottomNav, "Brown 2024 Toyota Prius");
        TextView delete = ShadowDialog.getLatestDialog().findViewById(R.id.delete_description_text);
        assertEquals(app.getString(R.string.delete), delete.getText().toString());
    }

    @Test
    public void deleteAccountShowsTheRebuttalThenDeletesWithTheReasonAndFeedback() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // Tag 26 opens the reasons list. A reason row leads to the rebuttal screen, whose
        // no-delete row goes on to the final form.
        openAccount(bottomNav, 26);
        assertTrue(top(bottomNav) instanceof DeleteAccountReasonsFragment);
        tapRow(bottomNav, "I get too many emails");
        assertTrue(top(bottomNav) instanceof DeleteAccountRebuttalFragment);
        tapRow(bottomNav, app.getString(R.string.no_delete_my_account));
        assertTrue(top(bottomNav) instanceof DeleteAccountFragment);
        fill(bottomNav, "Moving out of the region");
        // The final form's button is found in whichever row holds an R.id.button view.
        findRow(bottomNav, row -> row.findViewById(R.id.button) != null).findViewById(R.id.button).performClick();
        stub.await(User.DeleteAccountDoneMessage.class);
        AppDriver.idle();
        assertTrue(!User.get(app).isLoggedIn());
        // The first entry of deleted_members records the member's id, the tapped reason and the
        // typed feedback.
        JSONObject deleted = stub.server().data("core").getJSONArray("deleted_members").getJSONObject(0);
        assertEquals(1, deleted.getInt("member_id"));
        assertEquals("I get too many emails", deleted.getString("reason"));
        assertEquals("Moving out of the region", deleted.getString("feedback"));
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void savedLocationsAddOnePlaceFoundByAddressAndOneWhereTheDeviceIs() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // A fix is posted before the locations screen opens and again around each search, so the
        // picker has a location whenever it asks for one.
        locateAt(44.0638, -123.1086);
        openAccount(bottomNav, 16);
        assertTrue(top(bottomNav) instanceof LocationsFragment);
        stub.await(Locations.GotLocationsMessage.class);
        AppDriver.idle();
        // The add item opens the place picker, and tapping a result asks for a name before the
        // place is saved.
        tapMenu(bottomNav, R.id.action_add_edit_location);
        assertTrue(top(bottomNav) instanceof SelectLocationFragment);
        searchBar(bottomNav).setText("125 E 8th");
        locateAt(44.0638, -123.1086);
        tapRow(bottomNav, "125 E 8th Ave");
        nameLocation("Library");
        // row waits up to 10 s for the saved place to show in the list.
        row(bottomNav, "Library");

        tapMenu(bottomNav, R.id.action_add_edit_location);
        // The current-location row uses the fix posted right after it, and the place saved is
        // named through the dialog.
        tapRow(bottomNav, app.getString(R.string.my_current_location_title));
        locateAt(44.0638, -123.1086);
        nameLocation("Riverside mall");
        row(bottomNav, "Riverside mall");
        assertTrue(top(bottomNav) instanceof LocationsFragment);
        List<String> texts = rowTexts(bottomNav);
        // Each place's address row follows its name. split keeps the text before the first comma.
        assertEquals("125 E 8th Ave", texts.get(texts.indexOf("Library") + 1).split(",")[0]);
        assertEquals("1000 Valley River Way", texts.get(texts.indexOf("Riverside mall") + 1).split(",")[0]);
        org.json.JSONArray saved = stub.server().data("core").getJSONArray("saved_locations");
        // The two new places are the last two entries of the stub's saved_locations, in the order
        // they were added.
        assertEquals("Library", saved.getJSONObject(saved.length() - 2).getString("name"));
        assertEquals("1000 Valley River Way", saved.getJSONObject(saved.length() - 1).getString("address1"));
    }

    @Test
    public void doNotContactAddsASearchedMemberAndDoNotDisturbRefusesAnEmptyAndAnOverlappingSchedule() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // Tag 12 opens Do Not Contact, whose list loads from the server first.
        openAccount(bottomNav, 12);
        assertTrue(top(bottomNav) instanceof DoNotContactFragment);
        stub.await(DoNotContact.GotDoNotContactMessage.class);
        AppDriver.idle();
        tapMenu(bottomNav, R.id.action_add);
        assertTrue(top(bottomNav) instanceof SelectMemberFragment);
        // Typing into the search bar asks the server for matching members, and the test waits for
        // that answer before tapping one.
        searchBar(bottomNav).setText("velez");
        stub.await(MemberAutoComplete.GotMembersMessage.class);
        AppDriver.idle();
        tapRow(bottomNav, "Marco Velez");
        stub.await(DoNotContact.AddDoNotContactDoneMessage.class);
        AppDriver.idle();
        // The added member shows in the list, and the server's do_not_contact list holds member 4.
        assertTrue(rowTexts(bottomNav).contains("(pedal_marco)"));
        assertEquals(4, stub.server().data("me").getJSONObject("members").getJSONObject("1").getJSONArray("do_not_contact").getInt(0));

        // Switches to the Trips tab. Its track-trips row leads to the verified trip profiles, and
        // from there the menu opens Do Not Disturb.
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        tapRow(bottomNav, app.getString(R.string.track_trips));
        assertTrue(top(bottomNav) instanceof VerifiedTripProfilesFragment);
        stub.await(DoNotDisturb.GotVerifiedTripsDoNotDisturbMessage.class);
        AppDriver.idle();
        tapMenu(bottomNav, R.id.action_do_not_disturb);
        assertTrue(top(bottomNav) instanceof DoNotDisturbFragment);
        // Position 1 of the first drop-down turns on custom schedules. The wait ends once the
        // server's custom flag is true.
        pick(bottomNav, 0, 1);
        JSONObject settings = stub.server().data("me").getJSONObject("members").getJSONObject("1");
        AppDriver.await(() -> settings.optJSONObject("do_not_disturb").optBoolean("custom"));
        // Weeknights from 10 PM to 5 AM (the new schedule's own times)
        tapRow(bottomNav, app.getString(R.string.do_not_disturb_add_schedule));
        assertTrue(top(bottomNav) instanceof DoNotDisturbScheduleFragment);
        // Saving a new schedule untouched keeps its default days and times. It is stored as the
        // first schedule, with days 1 to 5.
        tapMenu(bottomNav, R.id.menu_item_save_cancel);
        AppDriver.await(() -> top(bottomNav) instanceof DoNotDisturbFragment);
        // Sunday night: first with no day at all, refused on the screen
        tapRow(bottomNav, app.getString(R.string.do_not_disturb_add_schedule));
        // Tapping each weekday switch clears the defaults and leaves no day, which the screen
        // refuses with the missing-days dialog.
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"})
            toggle(bottomNav, day);
        tapMenu(bottomNav, R.id.menu_item_save_cancel);
        assertEquals(app.getString(R.string.dnd_missing_days_title), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();
        // With Sunday alone, the schedule saves as days [0] with the default start.
        toggle(bottomNav, "Sunday");
        tapMenu(bottomNav, R.id.menu_item_save_cancel);
        AppDriver.await(() -> top(bottomNav) instanceof DoNotDisturbFragment);
        assertTrue(rowTexts(bottomNav).contains("Mon, Tue, Wed, Thu, Fri"));
        assertTrue(rowTexts(bottomNav).contains("Sun"));
        // Weeknights and Saturday night overlap the first: the server refuses
        tapRow(bottomNav, app.getString(R.string.do_not_disturb_add_schedule));
        // The third schedule keeps the default weekdays and adds Saturday, so it overlaps the
        // first. The server refuses it, and the error shows as the alert's message.
        toggle(bottomNav, "Saturday");
        tapMenu(bottomNav, R.id.menu_item_save_cancel);
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.dnd_list_error_message)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        org.json.JSONArray schedules = settings.getJSONObject("do_not_disturb").getJSONArray("schedules");
        // Only the two accepted schedules are on the server. The value 1320 is 22 × 60, which
        // matches a 10 PM start counted in minutes after midnight.
        assertEquals(2, schedules.length());
        assertEquals("[1,2,3,4,5]", schedules.getJSONObject(0).getJSONArray("days").toString());
        assertEquals(1320, schedules.getJSONObject(1).getInt("start"));
        assertEquals("[0]", schedules.getJSONObject(1).getJSONArray("days").toString());
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void aCommuteMatchShowsTheMembersProfileAndTakesAMessageButNotABlankOne() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // On the Rides tab, the trip type is set to commute through its overlay, and the wait ends
        // when that overlay closes.
        AppDriver.selectTab(bottomNav, R.id.action_rides);
        locateAt(44.05, -123.09);
        View map = bottomNav.currentRidesFragment().requireView();
        map.findViewById(R.id.trip_type_layout).performClick();
        AppDriver.idle();
        tapRow(bottomNav, app.getString(R.string.commute));
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) == null);
        // Each pair is the search text and the result row to tap. Index 0 is for the origin and
        // index 1 for the destination.
        String[][] places = {{"125 E 8th", "125 E 8th Ave"}, {"3333 Gateway", "3333 Gateway St"}};
        for (int place : new int[]{R.id.origin_text, R.id.destination_text}) {
            map.findViewById(place).performClick();
            AppDriver.idle();
            String[] search = places[place == R.id.origin_text ? 0 : 1];
            searchBar(bottomNav).setText(search[0]);
            locateAt(44.05, -123.09);
            tapRow(bottomNav, search[1]);
            // Waits until the map's field shows the picked address.
            AppDriver.await(() -> ((TextView) map.findViewById(place)).getText().toString().contains(search[1]));
        }
        TextView carpoolers = map.findViewById(R.id.carpool_text);
        // Once both places are set, the carpool summary fills in.
        AppDriver.await(() -> !carpoolers.getText().toString().isEmpty());
        // The criteria's commute days by default
        map.findViewById(R.id.refine_search).performClick();
        AppDriver.idle();
        assertTrue(top(bottomNav) instanceof RidesCriteriaFragment);
        List<String> criteria = rowTexts(bottomNav);
        // The criteria screen's commute days value follows its label.
        assertEquals("Mon, Tue, Wed, Thu, Fri", criteria.get(criteria.indexOf(app.getString(R.string.string_commute_days)) + 1));
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.await(() -> !(top(bottomNav) instanceof RidesCriteriaFragment));
        map.findViewById(R.id.carpool_layout).performClick();
        AppDriver.idle();
        RecyclerView matches = map.findViewById(R.id.matches_recycler_view);
        AppDriver.await(() -> findAll(matches, TextView.class).stream().anyMatch(t -> t.getText().toString().contains("riverbiker")));
        // Climbs from the matching text to the card that is a direct child of the matches list, so
        // that card's own more link is the one clicked.
        View card = findAll(matches, TextView.class).stream().filter(t -> t.getText().toString().contains("riverbiker")).findFirst().get();
        while (card.getParent() != matches)
            card = (View) card.getParent();
        card.findViewById(R.id.moreTextView).performClick();
        AppDriver.idle();
        assertTrue(top(bottomNav) instanceof MemberFragment);
        stub.await(Member.GotMemberMessage.class);
        AppDriver.idle();
        // The matched commuter as the server has them: riverbiker, a man
        assertEquals("riverbiker", bottomNav.getTitle().toString());
        List<String> texts = rowTexts(bottomNav);
        // On the member screen a value comes before its label, hence indexOf minus one.
        assertEquals(app.getString(R.string.member_gender_male).toLowerCase(), texts.get(texts.indexOf(Format.label(app.getString(R.string.member_gender_label))) - 1));
        assertEquals("Mon, Tue, Wed, Thu, Fri", texts.get(texts.indexOf(Format.label(app.getString(R.string.member_commute_days_label))) - 1));

        // Tag 17 on the member screen opens the contact form.
        tapRow(bottomNav, 17);
        assertTrue(top(bottomNav) instanceof ContactMemberFragment);
        stub.await(User.GotUserInfoMessage.class);
        AppDriver.idle();
        // Sending with no message text leaves the stub's member_messages empty.
        tapMenu(bottomNav, R.id.menu_item_sync);
        org.json.JSONArray sent = stub.server().data("core").getJSONArray("member_messages");
        assertEquals(0, sent.length());
        fill(bottomNav, "Could I ride along on Tuesdays?");
        tapMenu(bottomNav, R.id.menu_item_sync);
        stub.await(User.SentMemberMessageDoneMessage.class);
        AppDriver.idle();
        JSONObject message = sent.getJSONObject(0);
        // The message goes to member 101 and carries the signed-in member's email.
        assertEquals(101, message.getInt("to"));
        assertEquals("Could I ride along on Tuesdays?", message.getString("message"));
        assertEquals("demo@qummute.example", message.getString("email"));
    }

    @Test
    public void anExpiredSignInIsRenewedWithTheRefreshTokenWhenAScreenNeedsTheMember() throws Exception {
        JSONObject core = stub.server().data("core");
        // Tokens last 3 s in the stub. Sleeping 3100 ms after signing in lets the token expire
        // before the profile is requested.
        core.put("token_lifetime_seconds", 3);
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        // Keeps the refresh token issued at sign-in, so the test can later check that it was
        // replaced.
        String refreshToken = core.getJSONObject("refresh_tokens").keys().next();
        Thread.sleep(3100);
        openAccount(bottomNav, 19);
        // The profile request must succeed after renewal. Renewal swaps the old refresh token for
        // exactly one new one.
        assertTrue(stub.await(User.GotProfileMessage.class, User.FailedToGetProfileMessage.class) instanceof User.GotProfileMessage);
        assertFalse(core.getJSONObject("refresh_tokens").has(refreshToken));
        assertEquals(1, core.getJSONObject("refresh_tokens").length());
        assertTrue(User.get(app).isLoggedIn());
    }

    @Test
    public void turningSkipLaunchScreenOffShowsTheWelcomeAgainAndOnSkipsIt() throws Exception {
        // Signed out, as at a first start: an earlier test's member stays in the process
        if (User.get(app).isLoggedIn()) {
            // signOut is asynchronous, so the test waits for its done message before opening the
            // app.
            User.get(app).signOut(app);
            stub.await(User.SignOutDoneMessage.class);
        }
        BottomNavActivity bottomNav = driver.openApp();
        // Row tag 20 on the More tab opens the preferences screen.
        AppDriver.selectTab(bottomNav, R.id.action_more);
        assertTrue(rowTexts(bottomNav).contains(app.getString(R.string.more_preferences)));
        tapRow(bottomNav, 20);
        assertTrue(top(bottomNav) instanceof PreferencesFragment);
        // findRow with an always-true predicate returns the first row, which holds the skip
        // switch.
        CompoundButton skip = findRow(bottomNav, row -> true).findViewById(R.id.list_item_title_info_switch_switch_button);
        // The first launch turned skipping on
        assertTrue(skip.isChecked());
        // With skipping off, the next launch stops on the welcome screen and starts nothing.
        skip.performClick();
        LaunchActivity launch = driver.launch(null);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.get_started_button).getVisibility());
        assertEquals(null, shadowOf(launch).getNextStartedActivity());

        // Turned back on, the launch hides the Get Started button and forwards to
        // BottomNavActivity, which bottomNav follows.
        skip.performClick();
        launch = driver.launch(null);
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.get_started_button).getVisibility());
        driver.bottomNav(launch);
    }
}
