/*
 * Tests member search, exclusion, flagging and lookup against the stub server in one signed-in
 * scenario. Each model call starts a request whose outcome arrives as a message class. The test
 * blocks on stub.await for that message before it reads the model, so each assertion sees settled
 * state. A new member is joined first; the demo member then finds, excludes, flags and refetches
 * that member.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts each test signed out, whatever an earlier test left. Waiting for the sign-out message
     * keeps the test body from overlapping it.
     */
    @Before
    public void signedOut() throws Exception {
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
    }

    @Test
    public void membersAreFoundByNameAndShownWithTheViewersFlag() throws Exception {
        User.get(context).joinWithEmail(context, "nia@example.org", "ride-share-1", "Nia", "Cole", 1, 0, 0);
        stub.await(User.JoinDoneMessage.class);
        User.get(context).signOut(context);
        stub.await(User.SignOutDoneMessage.class);
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);

        // The search runs as the demo member, not as the member just joined, and the upper-case
        // query still finds the one surname match.
        MemberAutoComplete autoComplete = new MemberAutoComplete(context, 5, null, 0);
        autoComplete.searchForMembers("COLE");
        stub.await(MemberAutoComplete.GotMembersMessage.class);
        assertEquals(1, autoComplete.getMembers().size());
        Member nia = autoComplete.getMembers().get(0);
        assertEquals("Nia Cole", nia.getFullname());

        // Passing the found member as the exclusion list turns a search that would match her into
        // an empty result.
        MemberAutoComplete excluding = new MemberAutoComplete(context, 5, Collections.singletonList(nia), 0);
        excluding.searchForMembers("nia");
        stub.await(MemberAutoComplete.GotMembersMessage.class);
        assertTrue(excluding.getMembers().isEmpty());

        User.get(context).changeMemberFlag(context, true, nia.getMemberId());
        stub.await(User.ChangeMemberFlagDoneMessage.class);
        // Refetching brings the flag that the signed-in member just set into this object.
        nia.fetchMember(context);
        stub.await(Member.GotMemberMessage.class);
        assertTrue(nia.getFlag().isRed());
        assertEquals(1, nia.getFlag().getFlaggerId());
        assertNotNull(nia.getUpdatedDate());

        // An id the stub doesn't know ends in the failure message, which leaves an error on the
        // member and clears its busy flag.
        Member unknown = new Member(new JSONObject().put("id", 999));
        unknown.fetchMember(context);
        stub.await(Member.FailedToGetMemberMessage.class);
        assertNotNull(unknown.getErrorGettingMember());
        assertFalse(unknown.isGettingMember());
    }
}
