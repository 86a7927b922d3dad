/*
 * Keeps one shared rewards list, fetched as a "data" array from the member or public rewards path,
 * and reports each fetch's outcome only through the two EventBus messages declared below. A
 * successful fetch swaps in a whole new list and stamps mUpdatedDate. mGettingRewards and
 * mErrorGettingRewards track the latest attempt. filterRewardsForBranding works on whatever list
 * is current, and a later fetch replaces it with an unfiltered one, so it has to run again after
 * each GotRewardsDoneMessage. sortNewRewards reads the current criteria and returns a sorted copy.
 * Redeemed rewards are kept apart from the list, as JSON in SharedPreferences keyed by reward id.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The process-wide rewards catalogue, the criteria the list is shown with, and the redeemed
 * mobile rewards kept on the device.
 */
public class Rewards {
    /**
     * Name of the SharedPreferences file for redeemed rewards: each key is a reward id as a
     * decimal string, and each value is that reward's JSON.
     */
    private static final String PREFERENCES_REDEEMED_REWARDS = "redeemed_rewards";

    /**
     * Created lazily by get. Only the first caller's context is used, to build the initial
     * criteria.
     */
    private static Rewards sRewards;

    /**
     * Within this class the list is only ever replaced as a whole and never changed in place, so a
     * list a caller already holds keeps its contents.
     */
    private List<Reward> mRewards;
    private RewardsCriteria mCriteria;
    /**
     * Null until the first successful fetch, then the time the parsed list was stored.
     */
    private Date mUpdatedDate;
    /**
     * While true, fetchRewards returns at once. Both listener paths clear it.
     */
    private boolean mGettingRewards;
    /**
     * Cleared when a fetch starts and set only by onDownloadFailed, so it describes the latest
     * attempt alone.
     */
    private Exception mErrorGettingRewards;
    /**
     * Built on the first fetch together with its listener, then reused by every later fetch.
     */
    private transient WebService mWebService;

    /**
     * Posted only after mRewards and mUpdatedDate are set, so a subscriber can read getRewards
     * straight away.
     */
    public static class GotRewardsDoneMessage {}

    /**
     * Posted after the cause is stored, so getErrorGettingRewards already holds it.
     */
    public static class FailedToGetRewardsMessage {}

    /**
     * The context matters only on the first call. Later calls return the same instance.
     */
    public static Rewards get(Context context) {
        if (sRewards == null) {
            sRewards = new Rewards(context);
        }
        return sRewards;
    }

    private Rewards(Context context) {
        mRewards = new ArrayList<>();
        mCriteria = new RewardsCriteria(context);
    }

    /**
     * Asynchronous: nothing is returned, and a call made while a fetch is running posts no message
     * of its own, so that caller relies on the running fetch's message.
     */
    public void fetchRewards(Context context) {
        if (mGettingRewards) {
            return;
        }
        mGettingRewards = true;
        mErrorGettingRewards = null;
        // The listener is attached only when the service is first made, so every later fetch
        // reports through this same listener.
        if (mWebService == null) {
            mWebService = new WebService(context.getApplicationContext());
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        // A missing "data" key, a non-object entry or a failing Reward constructor
                        // throws here. Control then goes to onDownloadFailed and the previous list
                        // stays in place.
                        JSONArray data = new JSONObject(result).getJSONArray("data");
                        List<Reward> rewards = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            rewards.add(new Reward(data.getJSONObject(i)));
                        }
                        // The list is swapped in only after every entry has parsed, so a bad entry
                        // never leaves a half-built list.
                        mRewards = rewards;
                        mUpdatedDate = new Date();
                        // The flag is cleared before the post, so a subscriber may start another
                        // fetch at once.
                        mGettingRewards = false;
                        EventBus.getDefault().post(new GotRewardsDoneMessage());
                    } catch (Exception exception) {
                        // Parse errors take the same path as network failures, so the flag is
                        // cleared and exactly one failure message is posted.
                        onDownloadFailed(exception);
                    }
                }

                @Override
                public void onDownloadFailed(Exception exception) {
                    mGettingRewards = false;
                    mErrorGettingRewards = exception;
                    EventBus.getDefault().post(new FailedToGetRewardsMessage());
                }
            });
        }
        // Members see the rewards with their own points and distances; others the public catalogue.
        String path = User.get(context).isLoggedIn() ? "/member/rewards" : "/public/rewards";
        // The path is chosen from the login state at each call, not when the listener was made.
        mWebService.callQummuteWebservice(path, "GET", null, null, null, false, null);
    }

    public void refreshRewards(Context context) {
        // Behaves exactly like fetchRewards, including doing nothing while a fetch is running.
        fetchRewards(context);
    }

    /**
     * Keeps only the rewards offered in the branded operating region; a reward that names no
     * region is offered everywhere.
     */
    public void filterRewardsForBranding(Context context) {
        int regionId = Branding.get(context).getOperatingRegionId();
        // An app that is not branded, or a region id of zero or less, keeps the full list.
        if (!Branding.get(context).isBranded() || regionId <= 0) {
            return;
        }
        // Example: with region 7, a reward with regions [] is kept, one with [3, 7] is kept and
        // one with [3] is dropped.
        List<Reward> rewards = new ArrayList<>();
        for (Reward reward : mRewards) {
            if (reward.getRegions().isEmpty() || reward.getRegions().contains(regionId)) {
                rewards.add(reward);
            }
        }
        mRewards = rewards;
    }

    /**
     * Returns a new list of the rewards in the order the criteria's sort asks for: 2004 and 2005
     * nearest first from home or the organization (rewards without a distance last), 3000 nearest
     * of the two, 2001 soonest expiring, 2006 newest, 2007 oldest, 2008 most points, 2009 fewest
     * points, 2013 latest starting. Any other sort keeps the order.
     */
    public List<Reward> sortNewRewards(Context context, List<Reward> rewards) {
        // Sorting a copy leaves the caller's list untouched. List.sort is stable, so ties keep
        // their input order.
        List<Reward> sorted = new ArrayList<>(rewards);
        Comparator<Reward> comparator = null;
        switch (mCriteria.getSort()) {
            case 2004:
                comparator = Comparator.comparingDouble(r -> distance(r.getDistanceFromHome()));
                break;
            case 2005:
                comparator = Comparator.comparingDouble(r -> distance(r.getDistanceFromOrg()));
                break;
            case RewardsCriteria.SORT_DEFAULT:
                // Example: home 2.5 and org -1 give min(2.5, MAX_VALUE) = 2.5; a reward with both
                // distances -1 maps to MAX_VALUE and goes last.
                comparator = Comparator.comparingDouble(r -> Math.min(distance(r.getDistanceFromHome()), distance(r.getDistanceFromOrg())));
                break;
            case 2001:
                comparator = Comparator.comparingLong(r -> time(r.getExpireDate(), Long.MAX_VALUE));
                break;
            case 2006:
            case 2013:
                // Negating the time gives newest first. A missing start date maps to 0, which
                // sorts after every date later than the epoch because those negate to negative
                // keys. Sort 2013 shares this comparator.
                comparator = Comparator.comparingLong(r -> -time(r.getStartDate(), 0));
                break;
            case 2007:
                // A missing start date maps to Long.MAX_VALUE and goes last.
                comparator = Comparator.comparingLong(r -> time(r.getStartDate(), Long.MAX_VALUE));
                break;
            case 2008:
                // Negated points give descending order: 500 comes before 200 because -500 < -200.
                comparator = Comparator.comparingInt(r -> -r.getPoints());
                break;
            case 2009:
                comparator = Comparator.comparingInt(Reward::getPoints);
                break;
        }
        if (comparator != null) {
            sorted.sort(comparator);
        }
        return sorted;
    }

    private static double distance(double distance) {
        // A negative distance counts as unknown and maps to Double.MAX_VALUE, so it sorts after
        // every real distance.
        return distance < 0 ? Double.MAX_VALUE : distance;
    }

    private static long time(Date date, long missing) {
        // The caller picks the value for a missing date to push such rewards to the start or the
        // end.
        return date != null ? date.getTime() : missing;
    }

    /**
     * Keeps a redeemed reward on the device, so it opens as redeemed later.
     */
    public void saveRewardLocally(Context context, Reward reward) {
        // Nothing is stored when there is no JSON form. Saving again with the same id overwrites
        // the earlier entry, and apply writes asynchronously.
        if (reward.toJSONString() != null) {
            preferences(context).edit().putString(String.valueOf(reward.getRewardId()), reward.toJSONString()).apply();
        }
    }

    /**
     * The redeemed reward stored with this id, or null when none is.
     */
    public Reward fetchLocallyStoredRewardWithId(Context context, int rewardId) {
        // Looks the reward up by its decimal id, the same key form saveRewardLocally writes.
        String json = preferences(context).getString(String.valueOf(rewardId), null);
        if (json != null) {
            try {
                return new Reward(new JSONObject(json));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static SharedPreferences preferences(Context context) {
        // Uses the application context, so every caller reaches the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_REDEEMED_REWARDS, Context.MODE_PRIVATE);
    }

    public List<Reward> getRewards() {
        // Returns the live list, not a copy.
        return mRewards;
    }

    public RewardsCriteria getCriteria() {
        return mCriteria;
    }

    public void setCriteria(RewardsCriteria criteria) {
        // Only the next call to sortNewRewards sees the new criteria. Nothing is re-sorted here.
        mCriteria = criteria;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingRewards() {
        return mGettingRewards;
    }

    public Exception getErrorGettingRewards() {
        return mErrorGettingRewards;
    }
}
