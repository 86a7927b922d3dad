/*
 * Saves an already expired token while no member is signed in, then checks that a points-balance
 * request still completes. The request ends in the failed message rather than the success one.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JWTManagerTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    @Before
    public void signedOut() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
    }

    /**
     * Builds a three-part token whose middle part is URL-safe, unpadded, unwrapped Base64 of a
     * payload with exp set 60 seconds in the past; with the clock at 1,700,000,000,000 ms, exp is
     * 1,699,999,940.
     */
    private static String expiredToken() {
        String payload = "{\"sub\":1,\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}";
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2ln";
    }

    @Test
    public void withoutAWayToRenewTheQueuedRequestStillRunsAndFails() throws Exception {
        JWTManager.get(context).saveToken(expiredToken());

        User.get(context).fetchPointsBalance(context);
        assertTrue(stub.await(User.GotPointsBalanceMessage.class, User.FailedToGetPointsBalanceMessage.class) instanceof User.FailedToGetPointsBalanceMessage);
    }
}
