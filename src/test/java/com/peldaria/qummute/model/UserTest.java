/*
 * Tests the User sign-in, join and sign-out flows against the stub server. Each action runs
 * asynchronously, and the test waits on the stub rule for the message that ends it before it
 * asserts anything. User.get may return state left by an earlier test, so a @Before step signs out
 * first and every test begins signed out.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
public class UserTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    @Before
    public void signedOut() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            // Waiting here ensures the sign-out has completed before the test body starts its own
            // sign-in.
            stub.await(User.SignOutDoneMessage.class);
        }
    }

    private void signIn(String email, String password) throws Exception {
        User.get(context).signInWithEmail(context, email, password, null);
        // Awaits either outcome, so a rejected sign-in is reported by this assertion rather than
        // awaited as a success.
        assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInDoneMessage);
    }

    @Test
    public void signingInLoadsTheMemberAndSigningOutForgetsIt() throws Exception {
        signIn("demo@qummute.example", "commute123");
        User user = User.get(context);
        assertTrue(user.isLoggedIn());
        assertEquals(1, user.getMemberId());
        assertNotNull(JWTManager.get(context).getCurrentToken());

        // The member's profile arrives as a separate message after sign-in, so the name, home,
        // travel and points fields are only checked once it has come.
        assertTrue(stub.await(User.GotUserInfoMessage.class, User.FailedToGetUserInfoMessage.class) instanceof User.GotUserInfoMessage);
        assertEquals("Dana", user.getFirstName());
        assertEquals("Springfield", user.getHome().getAddress().getCity());
        assertTrue(user.getTravelCriteria().isBike());
        assertEquals(250, user.getPointsBalance());

        user.signOut(context);
        stub.await(User.SignOutDoneMessage.class);
        assertFalse(User.get(context).isLoggedIn());
        assertNull(JWTManager.get(context).getCurrentToken());
    }

    @Test
    public void aMemberOfAnotherBrandIsSentToItsApp() throws Exception {
        // Creates the account on the stub, then signs out, so the sign-in below starts from no
        // session.
        User.get(context).joinWithEmail(context, "lake@example.org", "lakeside-1", "Lee", "Park", 2, 0, 0);
        stub.await(User.JoinDoneMessage.class);
        User.get(context).signOut(context);
        stub.await(User.SignOutDoneMessage.class);

        User.get(context).signInWithEmail(context, "lake@example.org", "lakeside-1", null);
        assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInFailedMessage);
        // The failure keeps the stub's error code, and brandRedirectErrorUrlString returns the app
        // URL that the stub sent for this account.
        assertEquals(5005, User.get(context).getErrorSigningIn().getErrorCode());
        assertEquals("https://lakeside.example/app", User.get(context).brandRedirectErrorUrlString());
    }
}
