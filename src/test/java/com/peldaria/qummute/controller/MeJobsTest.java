package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.DashboardBadges;
import com.peldaria.qummute.model.DashboardImpact;
import com.peldaria.qummute.model.EPAVehicles;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.view.BaseSpinner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Me tab's jobs from the app's start, against the stub server: sign in and out, join, the
 * dashboard, the profile, the password, the vehicles with the EPA lookup and deleting the account.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver(stub);

    // The views of the screen on top of the Me tab (the last one added)
    private static View screen(BottomNavActivity bottomNav) {
        return top(bottomNav).getView();
    }

    // The screen on top: the second overlay, the first, else the Me tab's own
    private static Fragment top(BottomNavActivity bottomNav) {
        for (int container : new int[]{R.id.frame_layout_overlay2, R.id.frame_layout_overlay1}) {
            Fragment fragment = bottomNav.getSupportFragmentManager().findFragmentById(container);
            if (fragment != null)
                return fragment;
        }
        return bottomNav.currentMeFragment();
    }

    // Scrolls the screen's list until a row tagged with the id (or showing the text) shows, and taps it
    private static void tapRow(BottomNavActivity bottomNav, Object id) throws InterruptedException {
        View row = findRow(bottomNav, view -> id.equals(view.getTag()) || findAll(view, TextView.class).stream().anyMatch(text -> id.equals(text.getText().toString())));
        if (row == null)
            throw new AssertionError("No row " + id);
        row.performClick();
        AppDriver.idle();
    }

    // Scrolls the screen's list row by row to the first that matches (null when none does)
    private static View findRow(BottomNavActivity bottomNav, java.util.function.Predicate<View> match) throws InterruptedException {
        RecyclerView list = list(bottomNav);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null && match.test(row))
                return row;
        }
        return null;
    }

    // The list of the screen on top of the Me tab (the one with an adapter)
    private static RecyclerView list(BottomNavActivity bottomNav) throws InterruptedException {
        List<RecyclerView> lists = new ArrayList<>();
        AppDriver.await(() -> {
            lists.clear();
            for (RecyclerView list : findAll(screen(bottomNav), RecyclerView.class))
                if (list.getAdapter() != null)
                    lists.add(list);
            return !lists.isEmpty();
        });
        return lists.get(0);
    }

    private static boolean shown(View view, View row) {
        for (View v = view; v != row; v = (View) v.getParent())
            if (v.getVisibility() != View.VISIBLE)
                return false;
        return row.getVisibility() == View.VISIBLE;
    }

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
        findRow(bottomNav, row -> {
            for (EditText field : findAll(row, EditText.class))
                if (!fields.contains(field) && fields.size() < values.length) {
                    field.setText(values[fields.size()]);
                    fields.add(field);
                }
            return false;
        });
        AppDriver.idle();
    }

    // Taps the action bar item
    private static void tapMenu(BottomNavActivity bottomNav, int itemId) {
        Toolbar toolbar = bottomNav.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        AppDriver.idle();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    // Signs the demo member in from the Me tab's Sign In row
    private void signIn(BottomNavActivity bottomNav) throws InterruptedException {
        tapRow(bottomNav, 33);
        fill(bottomNav, "demo@qummute.example", "commute123");
        tapMenu(bottomNav, R.id.menu_item_list_recycler);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.idle();
    }

    // Taps the view showing the text in the row that shows the label
    private static void tapIn(BottomNavActivity bottomNav, String label, String text) throws InterruptedException {
        View row = findRow(bottomNav, view -> findAll(view, TextView.class).stream().anyMatch(t -> label.equals(t.getText().toString())));
        findAll(row, TextView.class).stream().filter(t -> text.equals(t.getText().toString())).findFirst().get().performClick();
        AppDriver.idle();
    }

    // Opens the screen's nth drop-down list as a member does and picks the item (text or position)
    private static void pick(BottomNavActivity bottomNav, int index, Object item) throws InterruptedException {
        List<BaseSpinner> spinners = new ArrayList<>();
        findRow(bottomNav, row -> { for (BaseSpinner spinner : findAll(row, BaseSpinner.class)) if (!spinners.contains(spinner)) spinners.add(spinner); return false; });
        BaseSpinner spinner = spinners.get(index);
        spinner.performClick();
        for (int position = 0; position < spinner.getAdapter().getCount(); position++)
            if (item.equals(position) || item.equals(String.valueOf(spinner.getAdapter().getItem(position))))
                spinner.setSelection(position);
        AppDriver.await(() -> item.equals(spinner.getSelectedItemPosition()) || item.equals(String.valueOf(spinner.getSelectedItem())));
        AppDriver.idle();
    }

    // Opens a screen from the account settings (the Me tab's gear)
    private static void openAccount(BottomNavActivity bottomNav, int row) throws InterruptedException {
        tapMenu(bottomNav, R.id.menu_item_me_fragment_gear);
        assertTrue(top(bottomNav) instanceof AccountFragment);
        tapRow(bottomNav, row);
        AppDriver.await(() -> !(top(bottomNav) instanceof AccountFragment || top(bottomNav) instanceof MeFragment));
    }

    // The texts of the screen's list rows, scrolled through from the top
    private static List<String> rowTexts(BottomNavActivity bottomNav) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        findRow(bottomNav, row -> {
            for (TextView text : findAll(row, TextView.class))
                if (shown(text, row) && text.getText().length() > 0)
                    texts.add(text.getText().toString());
            return false;
        });
        return texts;
    }

    @Test
    public void signInWithAWrongThenTheRightPasswordAndSignOut() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        tapRow(bottomNav, 33);
        assertTrue(top(bottomNav) instanceof SignInEmailFragment);
        fill(bottomNav, "demo@qummute.example", "wrong-password");
        tapMenu(bottomNav, R.id.menu_item_list_recycler);
        stub.await(User.SignInFailedMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.sign_in_error_incorrect_credentials), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        fill(bottomNav, "demo@qummute.example", "commute123");
        tapMenu(bottomNav, R.id.menu_item_list_recycler);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.idle();
        assertTrue(User.get(app).isLoggedIn());
        assertTrue(top(bottomNav) instanceof MeFragment);

        tapMenu(bottomNav, R.id.menu_item_me_fragment_gear);
        tapRow(bottomNav, 25);
        stub.await(User.SignOutDoneMessage.class);
        AppDriver.idle();
        assertTrue(!User.get(app).isLoggedIn());
    }

    @Test
    public void joinPicksARegionAndAPartnerOrganizationAndRefusesAnEmailInUse() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        tapRow(bottomNav, 32);
        tapRow(bottomNav, "Springfield, OR");
        assertTrue(top(bottomNav) instanceof PartnerOrgsFragment);
        tapRow(bottomNav, "Springfield Medical Center");
        assertTrue(top(bottomNav) instanceof PartnerOrgAffiliationsFragment);
        tapRow(bottomNav, "Student");
        assertTrue(top(bottomNav) instanceof JoinEmailFragment);

        fill(bottomNav, "Rosa", "Vance", "demo@qummute.example", "bicycle42");
        tapMenu(bottomNav, R.id.menu_item_submit);
        stub.await(User.EmailCheckInUseMessage.class);
        AppDriver.idle();
        assertEquals(app.getString(R.string.notice_user_email_in_use), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        fill(bottomNav, "Rosa", "Vance", "rosa@qummute.example", "bicycle42");
        tapMenu(bottomNav, R.id.menu_item_submit);
        stub.await(User.JoinDoneMessage.class);
        AppDriver.idle();
        assertTrue(User.get(app).isLoggedIn());
        org.json.JSONArray members = stub.server().data("core").getJSONArray("members");
        org.json.JSONObject rosa = members.getJSONObject(members.length() - 1);
        assertEquals("rosa@qummute.example", rosa.getString("primary_email"));
        assertEquals("Rosa", rosa.getString("first_name"));
        assertEquals(1, rosa.getInt("region_id"));
        assertEquals(10, rosa.getInt("partner_org_id"));
        assertEquals(2, rosa.getInt("partner_org_affiliation_id"));
        assertTrue(top(bottomNav) instanceof MeFragment);
    }

    @Test
    public void theDashboardShowsTheMembersActivityImpactsBadgesAndPoints() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        rowTexts(bottomNav);
        Object first = stub.await(DashboardImpact.GotDashboardImpactMessage.class, DashboardBadges.GotDashboardBadgesMessage.class);
        stub.await(first instanceof DashboardImpact.GotDashboardImpactMessage ? DashboardBadges.GotDashboardBadgesMessage.class : DashboardImpact.GotDashboardImpactMessage.class);
        AppDriver.idle();
        List<String> texts = rowTexts(bottomNav);
        // Each impact's value stands before its label: the member's benefit totals from the server
        assertEquals("310", texts.get(texts.indexOf(app.getString(R.string.impact_distance)) - 1));
        assertEquals("14", texts.get(texts.indexOf(app.getString(R.string.impact_gasoline)) - 1));
        assertEquals("5,200 calories", texts.get(texts.indexOf(app.getString(R.string.impact_energy)) - 1));
        assertEquals("$125", texts.get(texts.indexOf(app.getString(R.string.impact_money)) - 1));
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
        fill(bottomNav, "demo_rider", " ", "Rider");
        tapMenu(bottomNav, R.id.saveMenuItem);
        JSONObject demo = stub.server().data("core").getJSONArray("members").getJSONObject(0);
        assertEquals("Dana", demo.getString("first_name"));

        fill(bottomNav, "demo_rider", "Danielle", "Rider-Moss");
        tapIn(bottomNav, app.getString(R.string.smoke), "No");
        pick(bottomNav, 0, 1);
        tapMenu(bottomNav, R.id.saveMenuItem);
        stub.await(User.ChangedProfileMessage.class);
        assertEquals("Danielle", demo.getString("first_name"));
        assertEquals("Rider-Moss", demo.getString("last_name"));
        assertEquals(2, demo.getInt("smokes"));
        assertEquals(2, demo.getInt("gender"));
        assertEquals("Danielle", User.get(app).getFirstName());
    }

    @Test
    public void passwordChangeRefusesAWrongCurrentPasswordAndSignsInWithTheNewOne() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        openAccount(bottomNav, 17);
        assertTrue(top(bottomNav) instanceof PasswordFragment);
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
        assertEquals("tandem2026", stub.server().data("core").getJSONArray("members").getJSONObject(0).getString("password"));
    }

    @Test
    public void aVehicleFromTheEPALookupJoinsTheList() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        openAccount(bottomNav, 22);
        assertTrue(top(bottomNav) instanceof VehiclesFragment);
        stub.await(Vehicles.GotVehiclesMessage.class);
        tapMenu(bottomNav, R.id.action_add_vehicle);
        assertTrue(top(bottomNav) instanceof VehicleAddFragment);
        stub.await(EPAVehicles.GotEPAVehicleYearsMessage.class);
        AppDriver.idle();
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
        pick(bottomNav, 4, 3);
        stub.await(EPAVehicles.GotEPAVehicleDetailsMessage.class);
        AppDriver.idle();
        List<String> texts = rowTexts(bottomNav);
        assertEquals("57.0", texts.get(texts.indexOf(app.getString(R.string.vehicle_mpg) + ":") + 1));
        tapMenu(bottomNav, R.id.add);
        stub.await(Vehicles.SetPrimaryVehicleMessage.class);
        AppDriver.idle();
        JSONObject added = stub.server().data("me").getJSONObject("members").getJSONObject("1").getJSONArray("vehicles").getJSONObject(1);
        assertEquals("Brown 2024 Toyota Prius", added.getString("name"));
        assertEquals(41003, added.getInt("epa_id"));
        assertEquals(57, added.getInt("mpg"));
        assertTrue(added.getBoolean("primary"));
    }

    @Test
    public void deleteAccountShowsTheRebuttalThenDeletesWithTheReasonAndFeedback() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        signIn(bottomNav);
        openAccount(bottomNav, 26);
        assertTrue(top(bottomNav) instanceof DeleteAccountReasonsFragment);
        tapRow(bottomNav, "I get too many emails");
        assertTrue(top(bottomNav) instanceof DeleteAccountRebuttalFragment);
        tapRow(bottomNav, app.getString(R.string.no_delete_my_account));
        assertTrue(top(bottomNav) instanceof DeleteAccountFragment);
        fill(bottomNav, "Moving out of the region");
        findRow(bottomNav, row -> row.findViewById(R.id.button) != null).findViewById(R.id.button).performClick();
        stub.await(User.DeleteAccountDoneMessage.class);
        AppDriver.idle();
        assertTrue(!User.get(app).isLoggedIn());
        JSONObject deleted = stub.server().data("core").getJSONArray("deleted_members").getJSONObject(0);
        assertEquals(1, deleted.getInt("member_id"));
        assertEquals("I get too many emails", deleted.getString("reason"));
        assertEquals("Moving out of the region", deleted.getString("feedback"));
    }
}
