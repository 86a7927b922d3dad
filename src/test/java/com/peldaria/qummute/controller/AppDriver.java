package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.StubServerRule;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens the app the way a user does, from LaunchActivity on to BottomNavActivity, against the
 * stub server of a StubServerRule, and waits for what the screens fetch.
 */
public class AppDriver extends ExternalResource {
    private final StubServerRule mStub;

    // The activities the test opened: it closes them when it ends, so that their screens stop
    // answering the next test's messages, and lets them finish closing while its application stands
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    public AppDriver(StubServerRule stub) {
        mStub = stub;
    }

    @Override
    protected void after() {
        for (ActivityController<?> opened : mOpened) {
            try {
                opened.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // Closed by the test itself
            }
        }
        idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public LaunchActivity launch(Intent intent) throws InterruptedException {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        mOpened.add(controller);
        LaunchActivity launch = controller.get();
        mStub.await(Branding.GotBrandingMessage.class);
        idle();
        return launch;
    }

    /** Follows LaunchActivity on to the activity it starts. */
    public BottomNavActivity bottomNav(LaunchActivity launch) {
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(BottomNavActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BottomNavActivity> controller = Robolectric.buildActivity(BottomNavActivity.class, intent).setup();
        mOpened.add(controller);
        BottomNavActivity bottomNav = controller.get();
        idle();
        return bottomNav;
    }

    /** A first launch: the welcome screen, Get Started, then the Me tab. */
    public BottomNavActivity openApp() throws InterruptedException {
        LaunchActivity launch = launch(null);
        launch.findViewById(R.id.get_started_button).performClick();
        return bottomNav(launch);
    }

    /** Taps a tab of the bottom navigation (R.id.action_rides ... R.id.action_more). */
    public static void selectTab(BottomNavActivity bottomNav, int tabId) {
        BottomNavigationView navigation = bottomNav.findViewById(R.id.bnav_bottom_navigation_main);
        navigation.setSelectedItemId(tabId);
        idle();
    }
}
