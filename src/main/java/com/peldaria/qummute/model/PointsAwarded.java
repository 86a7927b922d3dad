/*
 * Holds one shared copy of the member's points history and reloads it from the server.
 * refreshAwards sends a GET and, on success, replaces the list, total and load time, then clears
 * the in-progress flag before posting GotAwardsMessage. Any network or parse failure clears the
 * flag, records the exception and posts FailedToGetAwardsMessage instead. The list mixes two
 * types, so readers have to check each entry with instanceof.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's points history: trips that earned points (TripListing) and other awards
 * (PointsAward), newest first, as the server lists them, with the total count the server holds.
 */
public class PointsAwarded {
    private static PointsAwarded sPointsAwarded;

    /**
     * Holds a TripListing for each entry whose "type" is "trip" and a PointsAward for every other
     * entry, in server order.
     */
    private List<Object> mAwards;
    private int mTotalAwards;
    private Date mUpdatedDate;
    private boolean mGettingAwards;
    private Exception mErrorGettingAwards;

    public static class GotAwardsMessage {}

    public static class FailedToGetAwardsMessage {}

    public static PointsAwarded get() {
        if (sPointsAwarded == null) {
            sPointsAwarded = new PointsAwarded();
        }
        return sPointsAwarded;
    }

    private PointsAwarded() {
        mAwards = new ArrayList<>();
    }

    /**
     * Answers at once from what was loaded before; refreshAwards asks the server again.
     */
    public void fetchAwards(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotAwardsMessage());
        } else {
            refreshAwards(context);
        }
    }

    /**
     * context is final because the listener uses it later to build TripListing objects.
     */
    public void refreshAwards(final Context context) {
        // A second call while a request is running returns without posting anything; the running
        // request's message answers both callers.
        if (mGettingAwards) {
            return;
        }
        mGettingAwards = true;
        mErrorGettingAwards = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    JSONArray awards = data.getJSONArray("awards");
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < awards.length(); i++) {
                        JSONObject award = awards.getJSONObject(i);
                        // optString gives an empty string for a missing "type", so an untyped
                        // entry becomes a PointsAward.
                        if ("trip".equals(award.optString("type"))) {
                            list.add(new TripListing(context, award));
                        } else {
                            list.add(new PointsAward(award));
                        }
                    }
                    mAwards = list;
                    // When the server omits "total", the count of entries received is used; for
                    // example, 20 entries with no "total" gives 20.
                    mTotalAwards = data.optInt("total", list.size());
                    mUpdatedDate = new Date();
                    // Cleared before posting, so a handler that calls refreshAwards again is not
                    // blocked by the flag.
                    mGettingAwards = false;
                    EventBus.getDefault().post(new GotAwardsMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingAwards = false;
                mErrorGettingAwards = exception;
                EventBus.getDefault().post(new FailedToGetAwardsMessage());
            }
        });
        webService.callQummuteWebservice("/member/points/awarded", "GET", null, null, null, false, null);
    }

    /**
     * Deletes a trip of the list; Trips announces the outcome.
     */
    public void deleteTrip(Context context, int tripId) {
        // A new Trips object handles each call. The cached mAwards still holds the trip until
        // refreshAwards loads the list again.
        new Trips().deleteTrip(context, tripId);
    }

    /**
     * Returns the list object itself, which is empty, not null, before the first successful load.
     */
    public List<Object> getAwards() {
        return mAwards;
    }

    public int getTotalAwards() {
        return mTotalAwards;
    }

    public boolean isGettingAwards() {
        return mGettingAwards;
    }

    public Exception getErrorGettingAwards() {
        return mErrorGettingAwards;
    }
}
