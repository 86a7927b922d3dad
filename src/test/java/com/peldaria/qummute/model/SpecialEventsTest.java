/*
 * Robolectric tests that drive the special-event and race models against the stub web API, each
 * test starting from a fresh email sign-in. Every model call is asynchronous: the test fires it,
 * blocks in the rule's await until the matching EventBus message is posted, and only then reads
 * the model, so each assertion relies on that message having arrived. The ids, counts and error
 * codes expected are those the stub's seed data and refusal rules return.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialEventsTest {
    /**
     * Starts a new stub server and EventBus subscription before each test and tears both down
     * after, so data a test changes on the server is gone for the next.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    @Before
    public void signedIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // User.get returns state that can outlive one test, so a session still signed in is ended,
        // and its sign-out awaited, before signing in again.
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        // Awaiting either outcome makes a refused sign-in fail here at once rather than after the
        // rule's ten-second limit.
        assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInDoneMessage);
    }

    @Test
    public void specialEventsSelectRacesAndLoadParticipants() throws Exception {
        SpecialEvents.get().refreshEvents(context);
        stub.await(SpecialEvents.GotSpecialEventsMessage.class);
        // The first event in the refreshed list starts with race 11 selected.
        SpecialEvent event = SpecialEvents.get().getEvents().get(0);
        assertEquals(11, event.getSelectedRace().getRaceId());
        // selectRace(1002, -1) moves the selection to race 12, and selectRace(1003, 2) leaves race
        // 12 in place with two metrics in the criteria.
        event.selectRace(1002, -1);
        assertEquals(12, event.getSelectedRace().getRaceId());
        event.selectRace(1003, 2);
        assertEquals(12, event.getSelectedRace().getRaceId());
        assertEquals(2, event.getCriteria().getMetrics().size());

        event.fetchParticipatingOrganizations(context);
        stub.await(SpecialEvent.GotParticipatingOrganizationsMessage.class);
        assertEquals("Library", event.getParticipatingOrgs().get(1).getName());

        // Results are fetched per leader: one set only by team id gets a list whose first value is
        // 540.5, while one set only by an org id the stub does not know still gets the success
        // message, with an empty list.
        SpecialEventLeader team = new SpecialEventLeader();
        team.setTeamId(1);
        team.fetchResults(context, event.getEventId());
        stub.await(SpecialEventLeader.GotSpecialEventParticipantResultsMessage.class);
        assertEquals(540.5, team.getResults().getResults().get(0).getValue(), 0);
        SpecialEventLeader stranger = new SpecialEventLeader();
        stranger.setOrgId(999);
        stranger.fetchResults(context, event.getEventId());
        stub.await(SpecialEventLeader.GotSpecialEventParticipantResultsMessage.class);
        assertTrue(stranger.getResults().getResults().isEmpty());
    }

    @Test
    public void racesAreJoinedAloneOrAsATeamWithTheServersRefusals() throws Exception {
        RaceEvents.get().fetchEvents(context);
        stub.await(RaceEvents.GotRaceEventsMessage.class);
        assertEquals(1, RaceEvents.get().getPastEvents().size());
        RaceEvents.get().selectEvent(1);
        RaceEvent event = RaceEvents.get().selectedEvent();
        assertEquals(1, event.getIndParticipants());

        // The stub refuses this name with code 601, which the event keeps for reading; a join
        // under another name then succeeds, after which participation reads status 3 with two
        // races.
        event.joinAsIndividual(context, "zoomer");
        stub.await(RaceEvent.FailedToJoinRaceEventAsIndividualMessage.class);
        assertEquals(601, event.getErrorJoiningAsIndividual().getErrorCode());
        event.joinAsIndividual(context, "Dana");
        stub.await(RaceEvent.JoinedRaceEventAsIndividualMessage.class);
        event.fetchIndParticipation(context);
        stub.await(RaceEvent.GotRaceEventIndParticipationMessage.class);
        assertEquals(3, event.getIndParticipation().getStatus());
        assertEquals(2, event.getIndParticipation().getRaces().size());

        // A team holding member id 2 is refused with 620, and the error's JSON names id 2 under
        // member_errors; then the name early birds draws 610, and Solo with no members is saved
        // with captain id 1.
        Member taken = new Member();
        taken.saveMemberFromJSONObject(context, new org.json.JSONObject().put("id", 2));
        event.saveTeam(context, "Solo", List.of(taken));
        stub.await(RaceEvent.FailedToSaveRaceEventTeamMessage.class);
        assertEquals(620, event.getErrorSavingTeam().getErrorCode());
        assertEquals(2, event.getErrorSavingTeam().getJSONObject().getJSONArray("member_errors").getJSONObject(0).getInt("id"));
        event.saveTeam(context, "early birds", new ArrayList<>());
        stub.await(RaceEvent.FailedToSaveRaceEventTeamMessage.class);
        assertEquals(610, event.getErrorSavingTeam().getErrorCode());
        event.saveTeam(context, "Solo", new ArrayList<>());
        stub.await(RaceEvent.SavedRaceEventTeamMessage.class);
        assertEquals(1, event.getTeamParticipation().getCaptainId());

        event.fetchTeamRaceDetails(context, 1003);
        stub.await(RaceEvent.GotRaceEventTeamRaceDetailsMessage.class);
        assertEquals(1003, event.getSelectedRaceMetric());
        // The team's one member, with the three trips not driven alone since the race began
        assertEquals(3, event.getTeamParticipation().getRaces().get(0).getLeaders().get(0).getValue(), 0);

        event.removeTeamMember(context);
        stub.await(RaceEvent.LeftRaceEventTeamMessage.class);
        event.fetchTeamParticipation(context);
        stub.await(RaceEvent.GotRaceEventTeamParticipationMessage.class);
        assertEquals(2, event.getTeamParticipation().getStatus());
    }

    @Test
    public void theHeaderLinksToTheSpecialEventOnlyWhenThereIsOne() throws Exception {
        RaceEvents.get().fetchEvents(context);
        stub.await(RaceEvents.GotRaceEventsMessage.class);
        RaceEvent active = RaceEvents.get().getActiveEvents().get(0);
        assertTrue(active.canViewLeaderboard());
        Spanned header = (Spanned) active.formattedHeaderText(context, true, "Join");
        assertTrue(header.toString().contains("Race other commuters"));
        assertTrue(header.toString().contains("Join"));
        ClickableSpan[] links = header.getSpans(0, header.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Clicking the only link with a null view posts the message that leads from the race to
        // its special event.
        links[0].onClick(null);
        stub.await(RaceEvent.GoToSpecialEventFromRaceMessage.class);

        // Built with false and no join text, a past event's header carries no link and no Join
        // wording.
        Spanned past = (Spanned) RaceEvents.get().getPastEvents().get(0).formattedHeaderText(context, false, null);
        assertEquals(0, past.getSpans(0, past.length(), ClickableSpan.class).length);
        assertFalse(past.toString().contains("Join"));
    }
}
