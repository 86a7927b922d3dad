/*
 * Signs the demo member in, reads their email notification settings, saves a changed set and
 * checks what the server kept, then shows that saving fails once signed out. Each call is
 * asynchronous. The test waits on the stub for the matching done or failed message before it reads
 * the shared EmailNotifications state.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailNotificationsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedOut() throws Exception {
        // User.get may still hold a session from an earlier test, so the test signs out and waits
        // for that to finish before starting.
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
    }

    @Test
    public void settingsAreSavedForTheAddressesTheMemberHas() throws Exception {
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        EmailNotifications.get().fetchEmailNotifications(context);
        stub.await(EmailNotifications.GotEmailNotificationsMessage.class);
        assertEquals("demo@qummute.example", EmailNotifications.get().getPrimary().getEmail());
        assertTrue(EmailNotifications.get().getPrimary().isWhatsNew());
        assertEquals("", EmailNotifications.get().getSecondary().getEmail());

        // The change is a fresh object, so flags not set here come back false after saving: the
        // primary's whatsNew, true before, is false afterwards, so the saved set replaces the old
        // one rather than merging with it.
        EmailNotifications change = new EmailNotifications();
        change.getPrimary().setEmail("demo@qummute.example");
        change.getPrimary().setRaces(true);
        change.getSecondary().setWhatsNew(true);
        EmailNotifications.get().changeEmailNotifications(context, change);
        stub.await(EmailNotifications.ChangedEmailNotificationsMessage.class);
        assertFalse(EmailNotifications.get().getPrimary().isWhatsNew());
        assertTrue(EmailNotifications.get().getPrimary().isRaces());
        // Without a secondary address nothing is sent to it
        assertFalse(EmailNotifications.get().getSecondary().isWhatsNew());

        User.get(context).signOut(context);
        stub.await(User.SignOutDoneMessage.class);
        // The same change sent without a session ends in the failed message rather than the
        // changed one.
        EmailNotifications.get().changeEmailNotifications(context, change);
        stub.await(EmailNotifications.FailedToChangeEmailNotificationsMessage.class);
    }
}
