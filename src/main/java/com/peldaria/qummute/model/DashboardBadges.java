/*
 * Keeps a single lazily created instance that caches the earned and available badge lists from one
 * server request, along with in-flight, error and last-update state. fetchBadges sends a GET,
 * parses both arrays from "data" and swaps both lists in together, then tells a callback or posts
 * an EventBus message. A member change seen on the EventBus resets the lists and the shown type
 * and bumps a generation number, so a reply still in flight is ignored. postShare is separate: it
 * reports a shared badge to the server and stores nothing.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The member's earned badges and the badges still available, and which of the two lists the
 * dashboard shows (1 earned, 2 available).
 */
public class DashboardBadges {
    /**
     * Created by the first get call; a context passed to later calls is ignored.
     */
    private static DashboardBadges sDashboardBadges;

    public static class GotDashboardBadgesMessage {}
    public static class FailedToGetDashboardBadgesMessage {}

    /**
     * Receives null on success or the exception; fetchBadges and postShare both use it.
     */
    public interface DashboardBadgesCallbackInterface {
        void doneUpdatingBadges(Exception exception);
    }

    private final Context mContext;
    private List<DashboardBadge> mEarnedBadges;
    private List<DashboardBadge> mAvailableBadges;
    /**
     * 1 for earned, 2 for available; reset to 1 on every member change and otherwise set only by
     * the caller, with no range check.
     */
    private int mSelectedBadgeType;
    private Date mUpdatedDate;
    private boolean mGettingBadges;
    private Exception mErrorGettingBadges;
    /**
     * Each fetch keeps the value it started with, and its reply is ignored once a member change
     * has bumped it.
     */
    private int mGeneration;

    /**
     * Created by the first fetch and reused afterwards; each fetch sets a new listener on it.
     */
    private transient WebService mWebService;

    public static DashboardBadges get(Context context) {
        if (sDashboardBadges == null) {
            sDashboardBadges = new DashboardBadges(context);
        }
        return sDashboardBadges;
    }

    private DashboardBadges(Context context) {
        EventBus.getDefault().register(this);
        mContext = context.getApplicationContext();
        initialize();
    }

    /**
     * Another member's badges are never shown: a member change drops the lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDashboardMemberChanged(Dashboard.DashboardMemberChanged message) {
        initialize();
    }

    private void initialize() {
        mEarnedBadges = new ArrayList<>();
        mAvailableBadges = new ArrayList<>();
        mSelectedBadgeType = 1;
        mUpdatedDate = null;
        mGettingBadges = false;
        mErrorGettingBadges = null;
        // Clearing the in-flight flag together with the bump lets the new member's fetch start at
        // once while the old reply is dropped.
        mGeneration++;
    }

    /**
     * Only one request runs at a time. With a null callback the outcome is posted as an EventBus
     * message; otherwise the callback alone hears it. A failure keeps the last lists.
     */
    public void fetchBadges(final DashboardBadgesCallbackInterface callback) {
        // A call made while a fetch is running returns without any callback or message.
        if (mGettingBadges) {
            return;
        }
        mGettingBadges = true;
        mErrorGettingBadges = null;
        final int generation = mGeneration;

        if (mWebService == null) {
            mWebService = new WebService(mContext);
        }
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                if (generation != mGeneration) {
                    return;
                }
                try {
                    // A missing "data" throws and is reported as a failure; a missing "earned" or
                    // "available" array simply gives an empty list.
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    List<DashboardBadge> earned = badges(data.optJSONArray("earned"));
                    List<DashboardBadge> available = badges(data.optJSONArray("available"));
                    // Both lists are swapped in only after both have parsed, so they always come
                    // from the same reply.
                    mEarnedBadges = earned;
                    mAvailableBadges = available;
                    mUpdatedDate = new Date();
                    mGettingBadges = false;
                } catch (Exception ex) {
                    // A parse error takes the failure path, so the previous lists stay in place.
                    onDownloadFailed(ex);
                    return;
                }
                if (callback != null) {
                    callback.doneUpdatingBadges(null);
                } else {
                    EventBus.getDefault().post(new GotDashboardBadgesMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                if (generation != mGeneration) {
                    return;
                }
                mErrorGettingBadges = ex;
                mGettingBadges = false;
                if (callback != null) {
                    callback.doneUpdatingBadges(ex);
                } else {
                    EventBus.getDefault().post(new FailedToGetDashboardBadgesMessage());
                }
            }
        });
        mWebService.callQummuteWebservice("/member/dashboard/badges", "GET", null, null, null, false, null);
    }

    /**
     * A null array gives an empty list and a missing id reads as 0; an entry that is not an object
     * throws, and that fails the whole fetch.
     */
    private static List<DashboardBadge> badges(JSONArray array) throws Exception {
        List<DashboardBadge> badges = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            badges.add(new DashboardBadge(object.optInt("id", 0), WebService.optString(object, "name"),
                    WebService.optString(object, "description"), WebService.optString(object, "image_light_url")));
        }
        return badges;
    }

    /**
     * Tells the server that the member shared this badge. A null callback makes it fire and
     * forget.
     */
    public void postShare(int badgeId, final DashboardBadgesCallbackInterface callback) {
        // Uses a fresh WebService so a share does not replace the fetch listener; there is no
        // generation check, and nothing is stored.
        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                if (callback != null) {
                    callback.doneUpdatingBadges(null);
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                if (callback != null) {
                    callback.doneUpdatingBadges(ex);
                }
            }
        });
        Map<String, String> params = new HashMap<>();
        // Each share sends client 3, the same value the activity share sends.
        params.put("client", String.valueOf(3));
        params.put("badge_id", String.valueOf(badgeId));
        webService.callQummuteWebservice("/member/share/badge", "POST", null, null, params, false, null);
    }

    /**
     * These are live references, replaced by each successful fetch; they are empty before the
     * first fetch and after a member change.
     */
    public List<DashboardBadge> getEarnedBadges() {
        return mEarnedBadges;
    }

    public List<DashboardBadge> getAvailableBadges() {
        return mAvailableBadges;
    }

    public int getSelectedBadgeType() {
        return mSelectedBadgeType;
    }

    public void setSelectedBadgeType(int selectedBadgeType) {
        mSelectedBadgeType = selectedBadgeType;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingBadges() {
        return mGettingBadges;
    }

    public Exception getErrorGettingBadges() {
        return mErrorGettingBadges;
    }

    /**
     * One badge as the server describes it; the light image URL is kept as a plain string.
     */
    public static class DashboardBadge {
        private final int mId;
        private final String mName;
        private final String mDescription;
        private final String mImageLightUrlString;

        private DashboardBadge(int id, String name, String description, String imageLightUrlString) {
            mId = id;
            mName = name;
            mDescription = description;
            mImageLightUrlString = imageLightUrlString;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getImageLightUrlString() {
            return mImageLightUrlString;
        }
    }
}
