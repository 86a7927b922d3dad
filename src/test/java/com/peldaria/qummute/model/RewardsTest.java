/*
 * Checks the rewards catalogue, single-reward lookup, on-device storage of a reward and the
 * points-awarded list against the stub server. Results depend on who is signed in, so a @Before
 * signs out and the tests that need a member sign in first. Rewards are read from the shared
 * Rewards.get(context) instance after its done message is awaited. Sorting uses the criteria held
 * on that same instance.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    /**
     * Starts every test signed out and waits until the sign-out has finished.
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
     * Waiting for either outcome makes a refused sign-in fail at once.
     */
    private void signIn() throws Exception {
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        assertTrue(stub.await(User.SignInDoneMessage.class, User.SignInFailedMessage.class) instanceof User.SignInDoneMessage);
    }

    /**
     * Refreshes the catalogue, fails right away if the failed message arrives, and returns the
     * list the shared instance now holds.
     */
    private List<Reward> loadRewards() throws Exception {
        Rewards.get(context).refreshRewards(context);
        assertTrue(stub.await(Rewards.GotRewardsDoneMessage.class, Rewards.FailedToGetRewardsMessage.class) instanceof Rewards.GotRewardsDoneMessage);
        return Rewards.get(context).getRewards();
    }

    /**
     * Maps rewards to their ids in list order, so that sort results can be compared as plain
     * lists.
     */
    private static List<Integer> ids(List<Reward> rewards) {
        List<Integer> ids = new ArrayList<>();
        for (Reward reward : rewards)
            ids.add(reward.getRewardId());
        return ids;
    }

    @Test
    public void membersSeeTheirPointsDistancesAndDeliveryAndTheCriteriaSortTheList() throws Exception {
        signIn();
        List<Reward> rewards = loadRewards();
        assertEquals(5, rewards.size());
        Reward coffee = rewards.get(0);
        // The first reward carries the member's available points and a distance from the member's
        // home between 3 and 4.
        assertEquals(250, coffee.getUserPointsAvailable());
        assertTrue(coffee.getDistanceFromHome() > 3 && coffee.getDistanceFromHome() < 4);
        // A reward with no distance from home reports -1.
        assertEquals(-1, rewards.get(2).getDistanceFromHome(), 0);
        assertEquals("demo@qummute.example", coffee.getFulfillment().getEmails().get(0));
        assertEquals("Springfield", coffee.getFulfillment().getAddress().getCity());
        assertEquals(1002, rewards.get(1).getProvider().getProviderId());
        assertEquals(3, coffee.getSurveyQuestions().get(0).getAnswers().size());

        // The criteria belongs to the shared Rewards instance, so setting its sort changes how
        // sortNewRewards orders the same five rewards. The expected orders follow from the stub's
        // data.
        RewardsCriteria criteria = Rewards.get(context).getCriteria();
        criteria.setSort(2004);
        assertEquals(List.of(1, 2, 3, 4, 5), ids(Rewards.get(context).sortNewRewards(context, rewards)));
        criteria.setSort(2008);
        assertEquals(List.of(2, 4, 1, 5, 3), ids(Rewards.get(context).sortNewRewards(context, rewards)));
        criteria.setSort(2001);
        assertEquals(List.of(3, 2, 1, 4, 5), ids(Rewards.get(context).sortNewRewards(context, rewards)));
        // Puts the shared sort back so that later tests see the default order.
        criteria.setSort(RewardsCriteria.SORT_DEFAULT);
    }

    @Test
    public void signedOutTheCatalogueHasNoMemberPoints() throws Exception {
        List<Reward> rewards = loadRewards();
        assertEquals(5, rewards.size());
        // With no member signed in there are no points and no distance, so these read 0 and -1.
        assertEquals(0, rewards.get(0).getUserPointsAvailable());
        assertEquals(-1, rewards.get(0).getDistanceFromHome(), 0);
    }

    @Test
    public void anUnknownRewardFailsAndARedeemedRewardIsKeptOnTheDevice() throws Exception {
        signIn();
        Reward unknown = new Reward();
        unknown.setRewardId(99);
        unknown.fetchReward(context);
        // An id the stub lacks ends in the failed message, and the error is kept on the reward.
        assertTrue(stub.await(Reward.GotRewardMessage.class, Reward.FailedToGetRewardMessage.class) instanceof Reward.FailedToGetRewardMessage);
        assertNotNull(unknown.getErrorGettingReward());

        Reward coffee = loadRewards().get(0);
        // Stores the reward on the device. A lookup by its id then returns it, and an id that was
        // never stored gives null.
        Rewards.get(context).saveRewardLocally(context, coffee);
        assertEquals("Free coffee", Rewards.get(context).fetchLocallyStoredRewardWithId(context, 1).getName());
        assertNull(Rewards.get(context).fetchLocallyStoredRewardWithId(context, 2));
    }

    @Test
    public void pointsAwardedListAwardsNewestFirst() throws Exception {
        signIn();
        PointsAwarded.get().refreshAwards(context);
        assertTrue(stub.await(PointsAwarded.GotAwardsMessage.class, PointsAwarded.FailedToGetAwardsMessage.class) instanceof PointsAwarded.GotAwardsMessage);
        // The member's two awards and three trips that earned points (not the one driven alone)
        assertEquals(5, PointsAwarded.get().getTotalAwards());
        // The awards list also holds entries that are not PointsAward, so only PointsAward objects
        // are kept, and the first of them is the newest.
        PointsAward newest = (PointsAward) PointsAwarded.get().getAwards().stream().filter(PointsAward.class::isInstance).findFirst().get();
        assertEquals(250, newest.getPoints());
        assertNotNull(newest.getIcon(context));
    }
}
