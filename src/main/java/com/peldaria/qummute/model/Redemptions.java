/*
 * Keeps one shared list of Redemption objects, reached through get(). fetchRedemptions posts
 * GotRedemptionsMessage straight away once a load has succeeded. Otherwise it starts
 * refreshRedemptions, which downloads /member/redemptions, builds a new list from
 * data.redemptions, reads the total and posts the result. Only one download runs at a time, and a
 * failure keeps the earlier list and records its exception for getErrorGettingRedemptions.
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
 * The member's reward redemptions, newest first, with the total count the server holds.
 */
public class Redemptions {
    private static Redemptions sRedemptions;

    private List<Redemption> mRedemptions;
    private int mTotalRedemptions;
    private Date mUpdatedDate;
    private boolean mGettingRedemptions;
    private Exception mErrorGettingRedemptions;

    public static class GotRedemptionsMessage {}

    public static class FailedToGetRedemptionsMessage {}

    public static Redemptions get() {
        if (sRedemptions == null) {
            sRedemptions = new Redemptions();
        }
        return sRedemptions;
    }

    private Redemptions() {
        mRedemptions = new ArrayList<>();
    }

    /**
     * Answers at once from what was loaded before; refreshRedemptions asks the server again.
     */
    public void fetchRedemptions(Context context) {
        // mUpdatedDate is set only by a successful load, so after a failed first load the next
        // call tries the server again.
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotRedemptionsMessage());
        } else {
            refreshRedemptions(context);
        }
    }

    public void refreshRedemptions(Context context) {
        // A call during a running download posts nothing; the caller hears the running download's
        // message.
        if (mGettingRedemptions) {
            return;
        }
        mGettingRedemptions = true;
        // Cleared at the start so the stored error belongs to the latest attempt.
        mErrorGettingRedemptions = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    JSONArray redemptions = data.getJSONArray("redemptions");
                    List<Redemption> list = new ArrayList<>();
                    for (int i = 0; i < redemptions.length(); i++) {
                        list.add(new Redemption(redemptions.getJSONObject(i)));
                    }
                    // Assigned only after every item has parsed, so a parse error keeps the
                    // earlier list.
                    mRedemptions = list;
                    // Falls back to the list size. With no "total" and 3 items it is 3, while
                    // "total": 40 with 20 items gives 40, so the count can exceed
                    // getRedemptions().size().
                    mTotalRedemptions = data.optInt("total", list.size());
                    mUpdatedDate = new Date();
                    // Cleared before posting so a refresh started from a listener is not skipped.
                    mGettingRedemptions = false;
                    EventBus.getDefault().post(new GotRedemptionsMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingRedemptions = false;
                mErrorGettingRedemptions = exception;
                EventBus.getDefault().post(new FailedToGetRedemptionsMessage());
            }
        });
        webService.callQummuteWebservice("/member/redemptions", "GET", null, null, null, false, null);
    }

    public List<Redemption> getRedemptions() {
        return mRedemptions;
    }

    public int getTotalRedemptions() {
        return mTotalRedemptions;
    }

    public boolean isGettingRedemptions() {
        return mGettingRedemptions;
    }

    public Exception getErrorGettingRedemptions() {
        return mErrorGettingRedemptions;
    }
}
