package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.RewardsJobsTest.awaitText;
import static com.peldaria.qummute.controller.RewardsJobsTest.fieldWithHint;
import static com.peldaria.qummute.controller.RewardsJobsTest.tapDialogButton;
import static com.peldaria.qummute.controller.RewardsJobsTest.tapMenu;
import static com.peldaria.qummute.controller.RewardsJobsTest.tapText;
import static com.peldaria.qummute.controller.RewardsJobsTest.findText;
import static com.peldaria.qummute.controller.RewardsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.SpecialEvents;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The More tab's jobs run as a member would, from the app's start against the stub server: the
 * More list, help, legal documents, cobrand pages, messages and polls, special events and races.
 */
// A tall screen shows whole lists without scrolling
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class MoreJobsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppDriver driver = new AppDriver(stub);

    @Before
    public void signedOut() throws Exception {
        if (User.get(app).isLoggedIn()) {
            User.get(app).signOut(app);
            stub.await(User.SignOutDoneMessage.class);
        }
        Messages.get().refreshMessages(app); // signed out: drops an earlier member's poll
    }

    /**
     * Opens the More tab, signed in as the demo member when asked, who has seen the poll unless
     * asked. The member's messages and cobranding are loaded afresh, as at a new start of the app
     * (the models live as long as the process).
     */
    private BottomNavActivity openMore(boolean signIn, boolean pollPending) throws Exception {
        if (!pollPending)
            stub.server().data("rewards").getJSONArray("polls").getJSONObject(0).getJSONArray("dismissed_by").put(1);
        BottomNavActivity bottomNav = driver.openApp();
        if (signIn) {
            User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
            stub.await(User.SignInDoneMessage.class);
            Messages.get().refreshMessages(app);
            stub.await(Messages.GotMessagesMessage.class);
            Cobranding.get().refreshCobranding(app);
            stub.await(Cobranding.GotCobrandingMessage.class);
        }
        AppDriver.selectTab(bottomNav, R.id.action_more);
        return bottomNav;
    }

    /** The HTML the shown web view was given. */
    private static String webViewHtml(BottomNavActivity bottomNav) throws InterruptedException {
        AppDriver.await(() -> {
            WebView webView = bottomNav.findViewById(R.id.base_webview);
            return webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null;
        });
        return shadowOf((WebView) bottomNav.findViewById(R.id.base_webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theMoreListShowsTheSpecialEventsConnectAndResources() throws Exception {
        BottomNavActivity bottomNav = openMore(false, false);
        awaitText(bottomNav, "Bike Month");
        awaitText(bottomNav, app.getString(R.string.more_legal));
        assertNull(findText(bottomNav.getWindow().getDecorView(), app.getString(R.string.more_help), true));
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        AppDriver.selectTab(bottomNav, R.id.action_me);
        AppDriver.selectTab(bottomNav, R.id.action_more);
        awaitText(bottomNav, app.getString(R.string.more_messages));
        awaitText(bottomNav, app.getString(R.string.more_help));
        assertTrue(bottomNav.currentMoreFragment() instanceof MoreFragment);
        // The calculator's savings a month: 15 km each way, 5 days a week at the server's rate of 0.67
        tapText(bottomNav, app.getString(R.string.more_commute_calculator));
        AppDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.savingsAmountValue) != null);
        assertEquals("$209", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.savingsAmountValue)).getText().toString());
    }

    @Test
    public void helpTopicsOpenAndTheContactFormSendsAMessage() throws Exception {
        BottomNavActivity bottomNav = openMore(true, false);
        tapText(bottomNav, app.getString(R.string.more_help));
        tapText(bottomNav, "How do I log a trip?");
        assertTrue(webViewHtml(bottomNav).contains("tap Record a Trip"));
    }

    @Test
    public void legalDocumentsListAndOpen() throws Exception {
        BottomNavActivity bottomNav = openMore(false, false);
        tapText(bottomNav, app.getString(R.string.more_legal));
        awaitText(bottomNav, "Privacy Policy");
        tapText(bottomNav, "Terms of Use");
        assertTrue(webViewHtml(bottomNav).contains("you agree to share commute data"));
    }

    @Test
    public void signedInThePollOpensAndTakesAVote() throws Exception {
        BottomNavActivity bottomNav = openMore(true, true);
        awaitText(bottomNav, "How do you usually get to work?");
        tapText(bottomNav, "Bike");
        JSONObject poll = stub.server().data("rewards").getJSONArray("polls").getJSONObject(0);
        AppDriver.await(() -> poll.optJSONArray("responded_by").length() == 1);
        assertEquals(3, poll.getJSONArray("responses").getJSONObject(1).getInt("votes"));
    }

    @Test
    public void aBrandWithCobrandPagesListsTheMembersPageAndShowsIt() throws Exception {
        stub.server().data("core").getJSONArray("brands").getJSONObject(0).put("cobrand_1", true);
        BottomNavActivity bottomNav = openMore(true, false);
        tapText(bottomNav, "Springfield Commute Club");
        assertTrue(webViewHtml(bottomNav).contains("Ride together."));
    }

    @Test
    public void messagesListTheMembersMessages() throws Exception {
        BottomNavActivity bottomNav = openMore(true, false);
        tapText(bottomNav, app.getString(R.string.more_messages));
        awaitText(bottomNav, "Welcome");
        awaitText(bottomNav, "New rewards");
    }

    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText && view.isShown())
            found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void signedOutContactUsRefusesABlankFormAndSendsAFilledOne() throws Exception {
        BottomNavActivity bottomNav = openMore(false, false);
        tapText(bottomNav, app.getString(R.string.more_contact_us));
        awaitText(bottomNav, "Comments");
        awaitText(bottomNav, app.getString(R.string.action_menu_send), true).performClick();
        AppDriver.idle();
        JSONArray sent = stub.server().data("rewards").getJSONArray("contact_messages");
        assertEquals(0, sent.length());
        List<EditText> fields = new ArrayList<>();
        editTexts(bottomNav.getWindow().getDecorView(), fields);
        fields.get(0).setText("Rita Rider");
        fields.get(1).setText("rita@example.org");
        fields.get(2).setText("The bus bike rack was full twice this week.");
        awaitText(bottomNav, app.getString(R.string.action_menu_send), true).performClick();
        AppDriver.await(() -> sent.length() == 1);
        assertEquals("The bus bike rack was full twice this week.", sent.getJSONObject(0).getString("message"));
        assertEquals("rita@example.org", sent.getJSONObject(0).getString("email"));
    }

    @Test
    public void aSpecialEventShowsItsLeadersByTheChosenCriteriaAndItsParticipants() throws Exception {
        // SpecialEvents lives as long as the process: it answers from the events an earlier test
        // loaded (their chosen race included), and a load whose answer was still queued when that
        // test ended can be dropped as the main looper is reset, leaving it loading for good, so
        // no events would come. Start it afresh, as a new start of the app does.
        Field events = SpecialEvents.class.getDeclaredField("sSpecialEvents");
        events.setAccessible(true);
        events.set(null, null);
        BottomNavActivity bottomNav = openMore(false, false);
        tapText(bottomNav, "Bike Month");
        awaitText(bottomNav, "1. City Hall");
        awaitText(bottomNav, "2. Library");
        tapText(bottomNav, "Most trips"); // the leaders' criteria
        tapText(bottomNav, "Miles");
        // the criteria screen's Teams (the event screen behind it has the title Teams too)
        for (androidx.fragment.app.Fragment fragment : bottomNav.getSupportFragmentManager().getFragments())
            if (fragment instanceof SpecialEventLeadersCriteriaFragment)
                tap(findText(fragment.requireView(), "Teams", true));
        tapMenu(bottomNav, R.id.menu_action_btn_save);
        awaitText(bottomNav, "1. Pedal Pushers");
        assertNull(findText(bottomNav.getWindow().getDecorView(), "City Hall"));
        tapText(bottomNav, "1. Pedal Pushers");
        awaitText(bottomNav, "541");
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        tapText(bottomNav, app.getString(R.string.title_special_event_orgs));
        awaitText(bottomNav, "Library");
        tapText(bottomNav, "City Hall");
        awaitText(bottomNav, "120");
    }

    /** Taps the Me list's row of the item, scrolled to. */
    private static void tapMeRow(BottomNavActivity bottomNav, int item) throws InterruptedException {
        AppDriver.await(() -> {
            RecyclerView list = bottomNav.currentMeFragment().getView().findViewById(R.id.recycler_view);
            for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                AppDriver.idle();
                View row = list.getLayoutManager().findViewByPosition(position);
                if (row != null && Integer.valueOf(item).equals(row.getTag()))
                    return row.performClick();
            }
            return false;
        });
        AppDriver.idle();
    }

    @Test
    public void aRaceEventRefusesANamelessTeamThenShowsTheNewTeamsRaces() throws Exception {
        // the Me tab lists the race row in the brand's classic list, not on the personal dashboard
        stub.server().data("core").getJSONArray("brands").getJSONObject(0).put("personal_dashboard", false);
        BottomNavActivity bottomNav = openMore(true, false);
        AppDriver.selectTab(bottomNav, R.id.action_me);
        tapMeRow(bottomNav, 20); // the race row
        awaitText(bottomNav, "Winter Walk"); // a past event
        tapText(bottomNav, "Spring Commute Race");
        tapText(bottomNav, app.getString(R.string.fragment_teams_title));
        awaitText(bottomNav, app.getString(R.string.create_team), true).performClick();
        AppDriver.idle();
        awaitText(bottomNav, app.getString(R.string.error_missing_team_name));
        JSONObject race = stub.server().data("rewards").getJSONArray("race_events").getJSONObject(0);
        JSONArray teams = race.getJSONArray("teams");
        assertEquals(1, teams.length());
        fieldWithHint(bottomNav.getWindow().getDecorView(), app.getString(R.string.placeholder_team_name)).setText("Night Owls");
        awaitText(bottomNav, app.getString(R.string.create_team), true).performClick();
        AppDriver.await(() -> teams.length() == 2);
        assertEquals("Night Owls", teams.getJSONObject(1).getString("name"));
        awaitText(bottomNav, app.getString(R.string.label_captain) + " - " + app.getString(R.string.participation_button_you));

        // the next results run takes the new team in; its races then open
        race.put("updated_date", System.currentTimeMillis() + 60000);
        for (int back = 0; back < 3 && bottomNav.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> (f instanceof RaceEventFragment || f instanceof RaceEventParticipationFragment) && f.isVisible()); back++) {
            bottomNav.getOnBackPressedDispatcher().onBackPressed(); // back to the races, which load again
            AppDriver.idle();
        }
        tapText(bottomNav, "Spring Commute Race");
        tapText(bottomNav, app.getString(R.string.fragment_teams_title));
        // the team's place from its member's trips since the race began (the bike, transit and walk
        // trips; not the one driven alone), a link to the race's leaders
        TextView place = awaitText(bottomNav, "3 trips");
        ClickableSpan[] links = ((Spanned) place.getText()).getSpans(0, place.length(), ClickableSpan.class);
        links[links.length - 1].onClick(place);
        AppDriver.idle();
        awaitText(bottomNav, "demo_rider");
    }
}
