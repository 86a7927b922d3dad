/*
 * Robolectric tests that start the app through AppDriver against the stub server and check where
 * each start leads. They cover the welcome screen versus the Me tab, a launch from a notification,
 * a push message's unread badge and its notification, switching the five tabs with back stepping
 * out of overlays, and sending the push token. Server data is read and changed through the JSON
 * objects of stub.server().data, which the app's requests see live. Tests that sign in also sign
 * out, because the User model stays in the process between tests.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.QummuteMessagingService;
import com.peldaria.qummute.model.StubServerRule;
import com.peldaria.qummute.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start and shell from LaunchActivity on, against the stub server: branding, the
 * welcome screen, the five tabs and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * AppDriver takes this rule in its constructor, so stub must be declared above driver: field
     * initialisers run in declaration order, and otherwise driver would receive null.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppDriver driver = new AppDriver(stub);

    @Test
    public void firstLaunchShowsTheWelcomeAndLaterLaunchesGoStraightToTheMeTab() throws Exception {
        // peekNextStartedActivity leaves any started intent queued. That way bottomNav can still
        // take the intent that the Get Started tap queues below.
        LaunchActivity first = driver.launch(null);
        TextView title = first.findViewById(R.id.launch_text_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(app.getString(R.string.welcome_to_company_telecommuting), title.getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.get_started_button).getVisibility());
        assertNull(shadowOf(first).peekNextStartedActivity());
        first.findViewById(R.id.get_started_button).performClick();
        assertTrue(driver.bottomNav(first).meTabSelected());

        // This is a second launch within the same test. The earlier Get Started tap left skipping
        // turned on, so this launch forwards by itself without a tap.
        LaunchActivity later = driver.launch(null);
        assertEquals(View.INVISIBLE, later.findViewById(R.id.launch_text_title).getVisibility());
        // The flags are a bit set. Masking with FLAG_ACTIVITY_CLEAR_TASK gives a non-zero result
        // only when that flag was added to the forwarding intent.
        assertTrue((shadowOf(later).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        BottomNavActivity bottomNav = driver.bottomNav(later);
        assertTrue(bottomNav.meTabSelected());
        assertTrue(bottomNav.currentMeFragment() instanceof MeFragment);
    }

    @Test
    public void aLaunchFromANotificationGoesStraightOnEvenWithTheSkipTurnedOff() throws Exception {
        // apply updates the in-memory preferences at once, so the launch below already reads
        // skipping as off. The test shows that the notification extra still makes the launch
        // forward.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("User Default Key Preference Skip Launch Screen", false).apply();
        // A launch intent carrying the notification id extra stands in for a tap on one of the
        // app's notifications.
        LaunchActivity launch = driver.launch(new Intent(app, LaunchActivity.class).putExtra("qummute_notification_id", "7"));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(BottomNavActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("coming_from_notification", false));
    }

    @Test
    public void aPushMessageBringsTheUnreadCountOntoTheMoreTabAndItsNotificationOpensMessages() throws Exception {
        BottomNavActivity open = driver.openApp();
        // Signing in is asynchronous: the call returns before the stub answers, so the test waits
        // for the done message before relying on the member.
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        // A second unread message on the server, announced by a push message
        stub.server().data("rewards").getJSONArray("messages").put(new JSONObject().put("id", 3).put("member_id", 1)
                .put("subject", "Bike week").put("body", "Bike week starts Monday.").put("read", false));
        Bundle push = new Bundle();
        push.putString("message_id", "3");
        push.putString("title", "Bike week");
        push.putString("body", "Bike week starts Monday.");
        // setupService creates the messaging service through its lifecycle. The test then calls
        // onMessageReceived directly with a RemoteMessage built from the bundle's data keys.
        Robolectric.setupService(QummuteMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // The navigation view's child 0 holds the item views. Child 4 is the fifth and last of the
        // five tabs, the More tab, and its badge is looked for as its last child.
        ViewGroup more = (ViewGroup) ((ViewGroup) ((ViewGroup) open.findViewById(R.id.bnav_bottom_navigation_main)).getChildAt(0)).getChildAt(4);
        // Polls for up to 10 s until that last child is a TextView reading 2, which is the earlier
        // unread message plus the pushed one.
        AppDriver.await(() -> more.getChildAt(more.getChildCount() - 1) instanceof TextView
                && "2".contentEquals(((TextView) more.getChildAt(more.getChildCount() - 1)).getText()));

        // Its notification opens the app at Messages
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bike week", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent without
        // sending it, so the test can start LaunchActivity with that intent itself.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("3", intent.getStringExtra("qummute_notification_message_id"));
        // Launching with that intent runs through LaunchActivity to BottomNavActivity, which
        // should then select More and show Messages there.
        BottomNavActivity bottomNav = driver.bottomNav(driver.launch(intent));
        // The tab selection can take more than one looper pass, so the test polls instead of
        // asserting at once.
        AppDriver.await(bottomNav::moreTabSelected);
        assertTrue(bottomNav.currentMoreFragment() instanceof MessagesFragment);
        // User and Messages are reached through static get() and outlive the test. The test
        // therefore signs out, waits for that to finish, and refreshes the messages model while
        // signed out.
        User.get(app).signOut(app);
        stub.await(User.SignOutDoneMessage.class);
        Messages.get().refreshMessages(app);
    }

    @Test
    public void theFiveTabsShowTheirScreensAndBackClosesOverlaysAndInsets() throws Exception {
        // openApp passes the welcome screen with Get Started and lands on the Me tab.
        BottomNavActivity bottomNav = driver.openApp();
        BottomNavigationView navigation = bottomNav.findViewById(R.id.bnav_bottom_navigation_main);

        // Every tab switch is followed by idling the main looper, so that the tab's fragment
        // transaction has committed before the tab's fragment is read.
        navigation.setSelectedItemId(R.id.action_rides);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.ridesTabSelected());
        assertTrue(bottomNav.currentRidesFragment() instanceof TripPlannerFragment);

        navigation.setSelectedItemId(R.id.action_trips);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.tripsTabSelected());
        assertTrue(bottomNav.currentTripsFragment() instanceof TripsFragment);

        navigation.setSelectedItemId(R.id.action_rewards);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.rewardsTabSelected());
        assertTrue(bottomNav.currentRewardsFragment() instanceof RewardsFragment);

        navigation.setSelectedItemId(R.id.action_more);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.moreTabSelected());
        assertTrue(bottomNav.currentMoreFragment() instanceof MoreFragment);

        navigation.setSelectedItemId(R.id.action_me);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.meTabSelected());
        // showFragment with false replaces the Me tab's own screen, so currentMeFragment becomes
        // the preferences screen. With true, the fragment goes into the first overlay container
        // instead.
        bottomNav.showFragment(new PreferencesFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.currentMeFragment() instanceof PreferencesFragment);
        bottomNav.showFragment(new PreferencesFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1) instanceof PreferencesFragment);

        // The first back closes the overlay and empties its back stack. The second back steps
        // through the tab's own stack to MeFragment, which leaves the inset back stack at zero.
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bottomNav.getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1));
        assertEquals(0, bottomNav.getOverlayBackstackCount());
        bottomNav.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottomNav.currentMeFragment() instanceof MeFragment);
        assertEquals(0, bottomNav.getInsetBackStackCount());
    }

    @Test
    public void signingInSendsThePushTokenToTheServer() throws Exception {
        // The token is expected to be sent as part of signing in, so the devices list is checked
        // only after the sign-in done message.
        driver.openApp();
        User.get(app).signInWithEmail(app, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        // devices is the stub's live array, so reads made later see the entries that the app's
        // requests have added since.
        JSONArray devices = stub.server().data("core").getJSONArray("devices");
        AppDriver.await(() -> devices.length() > 0);
        // getResult reads the token the Firebase task already holds. The stored device must carry
        // that token together with member 1, the member who signed in.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, devices.getJSONObject(0).getString("token"));
        assertEquals(1, devices.getJSONObject(0).getInt("member_id"));
        // A new token from the push service: the app registers it again
        devices.remove(0);
        // Emptying the array first means that a non-zero length afterwards can only come from this
        // onNewToken call registering the token again.
        Robolectric.setupService(QummuteMessagingService.class).onNewToken(token);
        AppDriver.await(() -> devices.length() > 0);
        User.get(app).signOut(app);
    }
}
