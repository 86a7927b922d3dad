/*
 * Runs the rewards tab end to end under Robolectric. Every test opens the app through the
 * AppDriver rule, signs the seeded member in against the stub server and selects the rewards tab.
 * It then moves through lists, dialogs and menus by the text they show. The static helpers walk
 * the activity's view tree depth-first to find shown text views, hinted fields and the toolbar,
 * and each tap ends with AppDriver.idle so queued main-thread work runs before the next lookup.
 * The redemption tests check both the screens and what the stub server recorded in its rewards
 * data, along with the member's points balance afterwards.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Rewards tab's jobs run as a member would, from the app's start against the stub server:
 * the rewards list, a reward's detail and redeeming it, and the points screens.
 */
// A tall screen shows whole lists without scrolling
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class RewardsJobsTest {
    /**
     * Declared before the driver because field initializers run in order: the driver is built from
     * this rule, and it would receive null if the stub came later.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Robolectric's application, used to read string resources and as the context handed to the
     * User and Rewards singletons.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppDriver driver = new AppDriver(stub);

    /**
     * The order matters: the test waits for the stub server's sign-in-done message before it
     * selects the tab. The rewards screens then already have a signed-in member whose points they
     * show (250 in the tests below).
     */
    private BottomNavActivity openRewardsSignedIn() throws Exception {
        BottomNavActivity bottomNav = driver.openApp();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.selectTab(bottomNav, R.id.action_rewards);
        return bottomNav;
    }

    /** The shown text view whose text contains the text, in the activity's window; null if none. */
    static TextView findText(View view, String text) {
        // Substring match, so a query of "Free" would also find a view reading "Free coffee".
        return findText(view, text, false);
    }

    /**
     * Depth-first search that returns the first match in child order. A view that is not shown
     * prunes its whole subtree, because isShown is false for it and for all of its descendants.
     * With exact set, a text view matches only when its whole text equals the query.
     */
    static TextView findText(View view, String text, boolean exact) {
        if (!view.isShown())
            return null;
        // Views that are not text views give null here, so only the recursion below applies to
        // them.
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text)))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null)
                    return found;
            }
        return null;
    }

    // Opens the provider's reward from the category and taps its redeem button
    private void redeem(BottomNavActivity bottomNav, String category, String provider) throws Exception {
        // The category and the provider are tapped by exact text, so each tap opens the list row
        // that shows just that name.
        tapText(bottomNav, category);
        tapText(bottomNav, provider);
        // The view is looked up once, and the lambda then polls that same view. The tune-up test
        // shows the button staying GONE when the reward costs more than the balance, so this wait
        // fails for a reward the member cannot afford.
        TextView redeem = bottomNav.findViewById(R.id.fragment_reward_redeem_textview);
        AppDriver.await(() -> redeem != null && redeem.getVisibility() == View.VISIBLE);
        redeem.performClick();
        AppDriver.idle();
    }

    /**
     * A fragment that is added but hidden or detached does not count: the fragment must be both an
     * instance of screen and visible.
     */
    private static void awaitShown(BottomNavActivity bottomNav, Class<?> screen) throws InterruptedException {
        AppDriver.await(() -> bottomNav.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> screen.isInstance(f) && f.isVisible()));
    }

    /**
     * Collects each shown text, prefixed with '|', in depth-first order. It is used only to build
     * awaitText's failure message.
     */
    private static void dump(View view, StringBuilder shown) {
        if (view instanceof TextView && view.isShown())
            shown.append('|').append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), shown);
    }

    static TextView awaitText(BottomNavActivity bottomNav, String text) throws InterruptedException {
        return awaitText(bottomNav, text, false);
    }

    /**
     * Waits until findText finds a match under the decor view, then searches again to return it.
     * If AppDriver.await throws an AssertionError, that error is replaced by one listing every
     * shown text, for example: No "Free coffee" among: |You have 250 points.
     */
    static TextView awaitText(BottomNavActivity bottomNav, String text, boolean exact) throws InterruptedException {
        View root = bottomNav.getWindow().getDecorView();
        try {
            AppDriver.await(() -> findText(root, text, exact) != null);
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder();
            dump(root, shown);
            throw new AssertionError("No \"" + text + "\" among: " + shown);
        }
        // A second search, because the lambda above cannot hand its result out. It finds the same
        // view unless the tree changed in between.
        return findText(root, text, exact);
    }

    /** The shown text field with the hint; null if none. */
    static EditText fieldWithHint(View view, String hint) {
        // The hint is compared through String.valueOf, so a field without a hint compares as
        // "null" instead of throwing.
        if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint())))
            return (EditText) view;
        // The instanceof test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = fieldWithHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the list row (or the view) that shows just the text. */
    static void tapText(BottomNavActivity bottomNav, String text) throws InterruptedException {
        // Exact matching keeps a short filter label from hitting a longer text that happens to
        // contain it.
        tap(awaitText(bottomNav, text, true));
    }

    /**
     * Climbs from the view until its parent is a RecyclerView. If a list is found, the whole row
     * is clicked; otherwise the climb stops at the top of the tree and the view itself is clicked.
     * For example, a provider name inside a list card clicks the card, while a lone label clicks
     * only itself.
     */
    static void tap(View view) {
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        (row.getParent() instanceof RecyclerView ? row : view).performClick();
        AppDriver.idle();
    }

    /** Taps an item of the action bar's menu. */
    static void tapMenu(BottomNavActivity bottomNav, int itemId) throws InterruptedException {
        // Waits until the toolbar's menu holds the item, then runs it through
        // performIdentifierAction with no flags, as a tap on it would. The toolbar is looked up
        // anew on every poll and for the action.
        AppDriver.await(() -> toolbar(bottomNav.getWindow().getDecorView()).getMenu().findItem(itemId) != null);
        toolbar(bottomNav.getWindow().getDecorView()).getMenu().performIdentifierAction(itemId, 0);
        AppDriver.idle();
    }

    /**
     * Returns the first Toolbar found depth-first, or null. The loop condition skips the children
     * of views that are not groups.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps a button of the dialog shown last. */
    static void tapDialogButton(int which) {
        // Robolectric keeps the last dialog shown. Both the platform AlertDialog and the AppCompat
        // one are handled because each class declares its own getButton. The argument which is one
        // of DialogInterface's BUTTON_ constants.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        AppDriver.idle();
    }

    @Test
    public void theRewardsListShowsTheCatalogueAndTheCriteriaPickACategory() throws Exception {
        BottomNavActivity bottomNav = openRewardsSignedIn();
        awaitText(bottomNav, "You have 250 points");
        // Each filter check pairs a name that must show with one that must not, proving that the
        // list was replaced rather than added to.
        tapText(bottomNav, app.getString(R.string.rewards_filter_featured));
        awaitText(bottomNav, "Bean There Cafe");
        assertNull(findText(bottomNav.getWindow().getDecorView(), "Spoke and Chain"));
        tapText(bottomNav, app.getString(R.string.rewards_filter_shopping));
        awaitText(bottomNav, "Spoke and Chain");
        assertNull(findText(bottomNav.getWindow().getDecorView(), "Bean There Cafe"));
        tapText(bottomNav, app.getString(R.string.rewards_filter_drawings));
        awaitText(bottomNav, "Monthly commuter drawing");
        assertNull(findText(bottomNav.getWindow().getDecorView(), "Spoke and Chain"));

        // Goes back to the featured list, opens the refine criteria from the menu, picks the sort
        // by lowest value and saves.
        tapText(bottomNav, app.getString(R.string.rewards_filter_featured));
        tapMenu(bottomNav, R.id.menu_item_refine);
        tapText(bottomNav, app.getString(R.string.title_fragment_rewards_criteria_sort_lowest_rent));
        tapMenu(bottomNav, R.id.action_save);
        awaitText(bottomNav, "100 points"); // the list shows the points it is sorted by
        TextView drawing = awaitText(bottomNav, "Monthly commuter drawing");
        TextView coffee = awaitText(bottomNav, "Free coffee");
        // Compares the two rows' screen y positions. A smaller y means higher on the screen, so
        // the drawing must sit above the coffee after sorting.
        assertTrue(location(drawing) < location(coffee));
        // Saving returns to the rewards list instead of leaving the criteria screen in front.
        assertTrue(bottomNav.currentRewardsFragment() instanceof RewardsFragment);
    }

    /**
     * Only the vertical coordinate is kept, since list rows stack from top to bottom.
     */
    private static int location(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return xy[1];
    }

    @Test
    public void thePointsScreensShowTheAwardsAndTheRedeemedRewards() throws Exception {
        BottomNavActivity bottomNav = openRewardsSignedIn();
        // This path to the points screens starts from the trips tab's rewards entry. The entry is
        // waited for in the trips fragment's own view.
        AppDriver.selectTab(bottomNav, R.id.action_trips);
        View trips = bottomNav.currentTripsFragment().getView();
        AppDriver.await(() -> findText(trips, app.getString(R.string.rewards), true) != null);
        tap(findText(trips, app.getString(R.string.rewards), true));
        awaitText(bottomNav, app.getString(R.string.new_points_balance));
        tapText(bottomNav, app.getString(R.string.points_awarded_title));
        awaitText(bottomNav, app.getString(R.string.menu_points_awarded));
        awaitText(bottomNav, "Home → Downtown Office"); // a trip of the member's that earned points
        // Going back returns to the points overview, which also offers the redeemed rewards.
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        tapText(bottomNav, app.getString(R.string.rewards_redeemed_title));
        awaitText(bottomNav, "Free coffee");
    }

    @Test
    public void redeemingARewardAnswersItsQuestionAndSendsItByEmail() throws Exception {
        BottomNavActivity bottomNav = openRewardsSignedIn();
        // 400 points for the tune-up are more than the member's 250: no redeem button
        tapText(bottomNav, app.getString(R.string.rewards_filter_shopping));
        // Opened only to check that the unaffordable reward hides its redeem button. Going back
        // then restores the list for the real redemption.
        tapText(bottomNav, "Spoke and Chain");
        awaitText(bottomNav, "A basic tune-up for one bicycle.");
        assertEquals(View.GONE, bottomNav.findViewById(R.id.fragment_reward_redeem_textview).getVisibility());
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();

        redeem(bottomNav, app.getString(R.string.rewards_filter_featured), "Bean There Cafe");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE); // the expiry warning
        tapText(bottomNav, "Bike");
        tapText(bottomNav, "Through email");
        tapText(bottomNav, "demo@qummute.example");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        stub.await(User.RedeemedRewardMessage.class);
        AppDriver.idle();
        // The stub server keeps redemptions in its rewards data and appends each new one, so the
        // last entry is the one just made.
        JSONArray redemptions = stub.server().data("rewards").getJSONArray("redemptions");
        JSONObject redemption = redemptions.getJSONObject(redemptions.length() - 1);
        assertEquals(1, redemption.getInt("reward_id"));
        // The question "How did you get here today?" answered Bike
        assertEquals("[{\"question_id\":1,\"answer_id\":2}]", redemption.getJSONArray("answers").toString());
        // 250 seeded points minus 150 left means this reward cost 100 points.
        assertEquals(150, User.get(app).getPointsBalance());
        awaitShown(bottomNav, RewardRedeemedFragment.class);
    }

    @Test
    public void aRewardRedeemedToTheTabletIsKeptAndOpensAsRedeemed() throws Exception {
        BottomNavActivity bottomNav = openRewardsSignedIn();
        redeem(bottomNav, app.getString(R.string.rewards_filter_featured), "Bean There Cafe");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE); // the expiry warning
        tapText(bottomNav, "Walk");
        tapText(bottomNav, "Through tablet");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        stub.await(User.RedeemedRewardMessage.class);
        AppDriver.idle();
        // The tablet choice keeps the reward in local storage under id 1, the same id the email
        // test sees sent to the server.
        assertTrue(Rewards.get(app).fetchLocallyStoredRewardWithId(app, 1) != null);
        // the tablet shows the coupon to hand in
        awaitShown(bottomNav, RewardCouponFragment.class);
        WebView coupon = bottomNav.findViewById(R.id.webViewReward);
        // The coupon is shown by loading data into the WebView, and Robolectric's shadow records
        // the last data passed to loadDataWithBaseURL.
        assertTrue(shadowOf(coupon).getLastLoadDataWithBaseURL().data.contains("Free coffee"));
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        // the reward kept on the tablet opens as redeemed from the list
        tapText(bottomNav, "Bean There Cafe");
        awaitShown(bottomNav, RewardRedeemedFragment.class);
    }

    @Test
    public void aRewardRedeemedByMailAsksForTheMissingPhoneAndSendsTheCheckedAddress() throws Exception {
        BottomNavActivity bottomNav = openRewardsSignedIn();
        redeem(bottomNav, app.getString(R.string.rewards_filter_online), "Qummute Store");
        // the form holds the member's mailing address; the phone is still empty
        awaitText(bottomNav, "100 Main St");
        // The select button opens a chooser dialog, and clicking its primary email row fills the
        // form's email.
        awaitText(bottomNav, app.getString(R.string.select), true).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_selectable_primary_email_layout).performClick();
        AppDriver.idle();
        awaitText(bottomNav, "demo@qummute.example");
        awaitText(bottomNav, app.getString(R.string.redeem), true).performClick();
        awaitText(bottomNav, app.getString(R.string.error_phone_not_entered));
        JSONArray redemptions = stub.server().data("rewards").getJSONArray("redemptions");
        // Counted after the refused attempt without a phone, so the later check proves that the
        // valid attempt adds exactly one record.
        int redeemed = redemptions.length();

        fieldWithHint(bottomNav.getWindow().getDecorView(), app.getString(R.string.enter_valid_phone_number)).setText("5415550123");
        awaitText(bottomNav, app.getString(R.string.redeem), true).performClick();
        // the postal service knows the street in its own form: take its suggestion
        AppDriver.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.suggested_address_checkbox) != null);
        // The dialog is kept in a local so the next wait can tell when a newer dialog has replaced
        // it.
        Dialog addresses = ShadowDialog.getLatestDialog();
        addresses.findViewById(R.id.suggested_address_checkbox).performClick();
        // Tapping only after a newer dialog appears makes sure the positive button belongs to the
        // confirmation and not to the address dialog.
        AppDriver.await(() -> ShadowDialog.getLatestDialog() != addresses); // the confirmation
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        stub.await(User.RedeemedRewardMessage.class);
        AppDriver.idle();
        assertEquals(redeemed + 1, redemptions.length());
        JSONObject redemption = redemptions.getJSONObject(redeemed);
        // The address fields arrive in the form the suggestion gave, not as they were typed.
        assertEquals(5, redemption.getInt("reward_id"));
        assertEquals("100 MAIN ST", redemption.getString("address[address1]"));
        assertEquals("97477-4513", redemption.getString("address[zip]"));
        assertEquals("demo@qummute.example", redemption.getString("email"));
        // 250 points minus this reward's price leaves 200, so the mailed reward cost 50 points.
        assertEquals(200, User.get(app).getPointsBalance());
    }
}
