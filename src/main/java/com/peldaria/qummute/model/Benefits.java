/*
 * Keeps one shared set of benefit totals, loaded from the server's /member/benefits answer and
 * announced on the default EventBus. The first refresh creates a WebService and listener that
 * every later request reuses. A success copies each field of "data", stamps the updated date and
 * posts GotBenefitsMessage; a parse error or download failure clears the date and posts
 * FailedToGetBenefitsMessage. mGettingBenefits blocks overlapping requests, and the getters return
 * whatever the last success stored.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Date;

/**
 * The member's benefit totals that the Me tab explains: savings, rewards, points, distance,
 * calories, emissions and gas, with the trip counts and facts that pick each explanation.
 */
public class Benefits {
    private static Benefits sBenefits;

    /**
     * Both messages carry no data; listeners read the values through get() once they arrive.
     */
    public static class GotBenefitsMessage {}
    public static class FailedToGetBenefitsMessage {}

    private double mSavings;
    private double mRewards;
    private double mMiles;
    private double mCalories;
    private double mEmissions;
    private double mGas;
    private int mPoints;
    private int mPointsBalance;
    private int mTotalTrips;
    private int mBikeTrips;
    private int mWalkTrips;
    private int mGender;
    private boolean mAlwaysDrove;
    private boolean mPrimaryVehicle;
    private boolean mRedemptions;

    private Date mUpdatedDate;
    private boolean mGettingBenefits;

    /**
     * Built on the first refresh with that call's context, then reused with the same listener for
     * every later request.
     */
    private transient WebService mWebService;

    public static Benefits get() {
        if (sBenefits == null) {
            sBenefits = new Benefits();
        }
        return sBenefits;
    }

    private Benefits() {}

    /**
     * This always asks the server, even when totals are already loaded.
     */
    public void fetchBenefits(Context context) {
        refreshBenefits(context);
    }

    /**
     * Only one request runs at a time. A failure clears the updated date, so no explanation is
     * offered from stale totals.
     */
    public void refreshBenefits(Context context) {
        // A call during a running request sends nothing and posts nothing; its caller hears that
        // request's outcome through the same messages.
        if (mGettingBenefits) {
            return;
        }
        mGettingBenefits = true;
        if (mWebService == null) {
            mWebService = new WebService(context);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        // Invalid JSON or a missing "data" object throws before any field changes
                        // and goes to onDownloadFailed. Each field below falls back to 0 or false
                        // when absent, so an answer without "gas" sets the gas total to 0.
                        JSONObject data = new JSONObject(result).getJSONObject("data");
                        mSavings = data.optDouble("savings", 0);
                        mRewards = data.optDouble("rewards", 0);
                        mMiles = data.optDouble("miles", 0);
                        mCalories = data.optDouble("calories", 0);
                        mEmissions = data.optDouble("emissions", 0);
                        mGas = data.optDouble("gas", 0);
                        mPoints = data.optInt("points", 0);
                        mPointsBalance = data.optInt("points_balance", 0);
                        mTotalTrips = data.optInt("total_trips", 0);
                        mBikeTrips = data.optInt("bike_trips", 0);
                        mWalkTrips = data.optInt("walk_trips", 0);
                        mGender = data.optInt("gender", 0);
                        mAlwaysDrove = data.optBoolean("always_drove", false);
                        mPrimaryVehicle = data.optBoolean("primary_vehicle", false);
                        mRedemptions = data.optBoolean("redemptions", false);
                        // Stamped after every field is set, so a non-null date means all totals
                        // came from one full answer.
                        mUpdatedDate = new Date();
                        // Cleared before posting, so a listener that reacts by refreshing again is
                        // not turned away by the guard.
                        mGettingBenefits = false;
                        EventBus.getDefault().post(new GotBenefitsMessage());
                    } catch (Exception ex) {
                        onDownloadFailed(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    // The old totals stay in their fields; only the date and the flag change.
                    mUpdatedDate = null;
                    mGettingBenefits = false;
                    EventBus.getDefault().post(new FailedToGetBenefitsMessage());
                }
            });
        }
        mWebService.callQummuteWebservice("/member/benefits", "GET", null, null, null, false, null);
    }

    public double getSavings() {
        return mSavings;
    }

    public double getRewards() {
        return mRewards;
    }

    public double getMiles() {
        return mMiles;
    }

    public double getCalories() {
        return mCalories;
    }

    public double getEmissions() {
        return mEmissions;
    }

    public double getGas() {
        return mGas;
    }

    public int getPoints() {
        return mPoints;
    }

    public int getPointsBalance() {
        return mPointsBalance;
    }

    public int getTotalTrips() {
        return mTotalTrips;
    }

    public int getBikeTrips() {
        return mBikeTrips;
    }

    public int getWalkTrips() {
        return mWalkTrips;
    }

    /**
     * The member's gender id: 2 female, 3 transgender.
     */
    public int getGender() {
        return mGender;
    }

    /**
     * True when every trip the member recorded was driven alone.
     */
    public boolean alwaysDrove() {
        return mAlwaysDrove;
    }

    public boolean isPrimaryVehicle() {
        return mPrimaryVehicle;
    }

    public boolean isRedemptions() {
        return mRedemptions;
    }

    /**
     * Null before the first success and after any failure.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * True from the start of a request until its success or failure has been handled.
     */
    public boolean isGettingBenefits() {
        return mGettingBenefits;
    }
}
