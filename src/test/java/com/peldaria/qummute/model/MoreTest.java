/*
 * Tests the poll that comes with member messages, and region cobranding, both signed in and signed
 * out, against the stub server. Each refresh or fetch is followed by stub.await on its done or
 * failed message. Only then are the shared Messages and Cobranding instances read. The tests that
 * need a member call signIn first, after the @Before has signed everyone out.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    /**
     * Each test starts signed out, and the wait lets the sign-out finish before the test body
     * runs.
     */
    @Before
    public void signedOut() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
    }

    /**
     * Waiting for either sign-in message lets a refused sign-in fail the assertion at once, rather
     * than waiting on a done message that will not come.
     */
    private void signIn() throws Exception {
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInDoneMessage);
    }

    @Test
    public void aVotedPollShowsEachChoicesShareAndIsNotOfferedAgain() throws Exception {
        signIn();
        Messages.get().refreshMessages(context);
        stub.await(Messages.GotMessagesMessage.class);
        Poll poll = Messages.get().getPoll();
        assertFalse(poll.isResponded());

        // Votes for the second response; once the submit message arrives the poll counts as
        // responded.
        poll.submitPoll(context, poll.getResponses().get(1));
        assertTrue(stub.await(Poll.SubmittedPollMessage.class, Poll.FailedToSubmitPollMessage.class) instanceof Poll.SubmittedPollMessage);
        assertTrue(poll.isResponded());
        // Shares are computed on request and come back as whole-number strings with a percent
        // sign.
        poll.updateVotePercentages();
        assertEquals("50%", poll.getResponses().get(0).getVotePercentage());
        assertEquals("38%", poll.getResponses().get(1).getVotePercentage());

        // A poll that has already been answered is not returned by the next refresh.
        Messages.get().refreshMessages(context);
        stub.await(Messages.GotMessagesMessage.class);
        assertNull(Messages.get().getPoll());
    }

    @Test
    public void signedOutThereAreNoMessagesNorCobranding() throws Exception {
        // With no signed-in member both refreshes fail, so there is no unread count and no
        // cobranding.
        Messages.get().refreshMessages(context);
        stub.await(Messages.FailedToGetMessagesMessage.class);
        assertEquals(0, Messages.get().getUnreadMessages());
        Cobranding.get().refreshCobranding(context);
        stub.await(Cobranding.FailedToGetCobrandingMessage.class);
        assertFalse(Cobranding.get().isCobranding());
    }

    @Test
    public void cobrandPagesComeFromTheMembersRegion() throws Exception {
        signIn();
        Cobranding.get().refreshCobranding(context);
        stub.await(Cobranding.GotCobrandingMessage.class);
        assertEquals(1, Cobranding.get().getCobrandId1());
        assertEquals("Springfield Commute Club", Cobranding.get().nameForCobrand(1));
        // A cobrand's page HTML stays null until fetchCobrandPage loads it; id 5, which is not the
        // member's cobrand, fails.
        assertNull(Cobranding.get().htmlForCobrand(1));
        Cobranding.get().fetchCobrandPage(context, 1);
        stub.await(Cobranding.GotCobrandPageMessage.class);
        assertTrue(Cobranding.get().htmlForCobrand(1).contains("Ride together"));
        Cobranding.get().fetchCobrandPage(context, 5);
        stub.await(Cobranding.FailedToGetCobrandPageMessage.class);
    }

}
