/*
 * Wraps one redemption read from a JSON object, with its reward and dates. fetchRedemption asks
 * /member/redemptions/<id> for the same record, rereads every field from the reply through
 * saveRedemptionFromJSONObject, stamps mUpdatedDate and posts GotRedemptionMessage. A server
 * status above 0, a parse error or a failed download posts FailedToGetRedemptionMessage and leaves
 * the fields as they were.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * One redemption of a reward by the member. The list gives its summary; fetchRedemption loads
 * the delivery details, after which getUpdatedDate is set.
 */
public class Redemption {
    private int mRedemptionId;
    private Reward mReward;
    private int mStatus;
    private int mDeliveryMode;
    private Date mDeliveryDate;
    private Date mRedemptionDate;
    private Date mUpdatedDate;

    public static class GotRedemptionMessage {}

    public static class FailedToGetRedemptionMessage {}

    public Redemption(JSONObject o) {
        saveRedemptionFromJSONObject(o);
    }

    private void saveRedemptionFromJSONObject(JSONObject o) {
        // -1 when absent. fetchRedemption puts this id into its request path, e.g. 42 asks for
        // /member/redemptions/42.
        mRedemptionId = o.optInt("id", -1);
        JSONObject reward = o.optJSONObject("reward");
        // Without a reward object an empty Reward with id -1 is used, so getReward never returns
        // null.
        mReward = reward != null ? new Reward(reward) : new Reward();
        mStatus = o.optInt("redemption_status", -1);
        mDeliveryMode = o.optInt("delivery_mode", -1);
        mDeliveryDate = optDate(o, "delivery_date");
        mRedemptionDate = optDate(o, "redemption_date");
    }

    private static Date optDate(JSONObject o, String key) {
        // A missing or zero value gives 0, which becomes null rather than a Date at the epoch.
        long time = o.optLong(key, 0);
        return time > 0 ? new Date(time) : null;
    }

    public void fetchRedemption(Context context) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    // A status above 0 is turned into a BaseException so it reaches the catch and
                    // the failure message, before any field has been overwritten.
                    if (data.optInt("status", 0) > 0) {
                        throw new BaseException(data.getInt("status"), WebService.optString(data, "message"), data);
                    }
                    // Keys the reply lacks fall back to -1 or null here, replacing the summary
                    // values read from the list.
                    saveRedemptionFromJSONObject(data);
                    mUpdatedDate = new Date();
                    EventBus.getDefault().post(new GotRedemptionMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // The exception is dropped; listeners only learn that the fetch failed.
                EventBus.getDefault().post(new FailedToGetRedemptionMessage());
            }
        });
        webService.callQummuteWebservice("/member/redemptions/" + mRedemptionId, "GET", null, null, null, false, null);
    }

    public int getRedemptionId() {
        return mRedemptionId;
    }

    public Reward getReward() {
        return mReward;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getDeliveryMode() {
        return mDeliveryMode;
    }

    public Date getDeliveryDate() {
        return mDeliveryDate;
    }

    public Date getRedemptionDate() {
        return mRedemptionDate;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }
}
