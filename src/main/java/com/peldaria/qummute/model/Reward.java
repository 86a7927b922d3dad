/*
 * Models one catalogue reward and its nested provider, fulfillment, locations and survey
 * questions, all read from one JSON object by saveRewardFromJSONObject. The no-argument
 * constructor sets empty defaults that the JSON constructor then overwrites. fetchReward rereads
 * the same object from /member/rewards/<id> and reports through GotRewardMessage or
 * FailedToGetRewardMessage. reportDisplayed sends view reports without waiting for an answer, and
 * toJSONString returns the stored JSON with the member's delivery choice merged in.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One reward of the catalogue: what it offers, what it costs in points, where it can be used, who
 * provides it and how it is delivered. fetchReward loads its full details from the server.
 */
public class Reward implements Serializable {
    private int mRewardId;
    private String mName;
    private String mRewardCompany;
    private String mDetails;
    private String mTerms;
    /**
     * Null when the JSON has no "rule" or holds a JSON null there, unlike the other text fields,
     * which are read through WebService.optString.
     */
    private String mRule;
    private List<String> mRules;
    private int mPoints;
    private int mUserPointsAvailable;
    private double mDollarValue;
    private int mRewardType;
    private List<Integer> mCategories;
    private List<Integer> mRegions;
    private List<Location> mLocations;
    /**
     * Also starts at -1 in the constructor, so a reward never filled from JSON reads as having no
     * distance.
     */
    private double mDistanceFromHome;
    private double mDistanceFromOrg;
    private Date mStartDate;
    private Date mExpireDate;
    private boolean mWarnAboutExpiration;
    private String mLogo;
    private String mAd;
    private String mWebsite;
    private boolean mFeatured;
    private boolean mMobile;
    private boolean mPrint;
    private boolean mAutoEntry;
    private Provider mProvider;
    private Fulfillment mFulfillment;
    private List<SurveyQuestion> mSurveyQuestions;
    /**
     * The JSON the reward was read from, kept so a redeemed reward can be stored and read back.
     */
    private String mJson;

    /**
     * Set when fetchReward starts and cleared as soon as either callback runs. fetchReward does
     * not check it, so each call sends its own request.
     */
    private boolean mGettingReward;
    private Exception mErrorGettingReward;

    public static class GotRewardMessage {}

    public static class FailedToGetRewardMessage {}

    /**
     * Who provides a reward.
     */
    public static class Provider implements Serializable {
        private final int mProviderId;
        private final String mName;
        private final String mProviderDescription;
        private final String mWebsite;
        private final String mLogoCoupon;
        private final String mLogoLarge;

        public Provider(JSONObject o) {
            // -1 when the provider object has no id.
            mProviderId = o.optInt("id", -1);
            mName = WebService.optString(o, "name");
            mProviderDescription = WebService.optString(o, "description");
            mWebsite = WebService.optString(o, "website");
            mLogoCoupon = WebService.optString(o, "logo_coupon");
            mLogoLarge = WebService.optString(o, "logo_large");
        }

        public int getProviderId() {
            return mProviderId;
        }

        public String getName() {
            return mName;
        }

        public String getProviderDescription() {
            return mProviderDescription;
        }

        public String getWebsite() {
            return mWebsite;
        }

        public String getLogoCoupon() {
            return mLogoCoupon;
        }

        public String getLogoLarge() {
            return mLogoLarge;
        }
    }

    /**
     * Sets empty defaults so that a Reward used without JSON, such as for a redemption that has
     * none, gives empty strings and lists. mRule, mLogo, mAd, mWebsite, mJson, the dates and
     * mProvider still start null.
     */
    public Reward() {
        mRewardId = -1;
        mName = "";
        mRewardCompany = "";
        mDetails = "";
        mTerms = "";
        mRules = new ArrayList<>();
        mCategories = new ArrayList<>();
        mRegions = new ArrayList<>();
        mLocations = new ArrayList<>();
        mDistanceFromHome = -1;
        mDistanceFromOrg = -1;
        mFulfillment = new Fulfillment();
        mSurveyQuestions = new ArrayList<>();
    }

    public Reward(JSONObject o) {
        // Runs the defaults first; the id then falls back to -1 when the JSON has none.
        this();
        saveRewardFromJSONObject(o);
    }

    /**
     * Fills the reward from its JSON. Dates are milliseconds since the epoch; a missing distance
     * is -1, which the list shows as no distance.
     */
    public void saveRewardFromJSONObject(JSONObject o) {
        // Stored before anything else so toJSONString can rebuild the JSON later.
        mJson = o.toString();
        // Falls back to the current id, so a fetchReward reply without an "id" keeps the id the
        // request was made for.
        mRewardId = o.optInt("id", mRewardId);
        mName = WebService.optString(o, "name");
        mRewardCompany = WebService.optString(o, "company");
        mDetails = WebService.optString(o, "details");
        mTerms = WebService.optString(o, "terms");
        // isNull is true for a missing key or a JSON null, so either case gives null.
        mRule = o.isNull("rule") ? null : WebService.optString(o, "rule");
        mPoints = o.optInt("points", 0);
        mUserPointsAvailable = o.optInt("user_points_available", 0);
        mDollarValue = o.optDouble("dollar_value", 0.0);
        mRewardType = o.optInt("type", 0);
        mDistanceFromHome = o.optDouble("distance_home", -1);
        mDistanceFromOrg = o.optDouble("distance_org", -1);
        mStartDate = optDate(o, "start_date");
        mExpireDate = optDate(o, "expire_date");
        mWarnAboutExpiration = o.optBoolean("warn_expiration", false);
        // A picture the reward lacks stays null, so the screens load none.
        mLogo = WebService.optString(o, "logo").isEmpty() ? null : WebService.optString(o, "logo");
        mAd = WebService.optString(o, "ad").isEmpty() ? null : WebService.optString(o, "ad");
        mWebsite = WebService.optString(o, "website");
        mFeatured = o.optBoolean("featured", false);
        mMobile = o.optBoolean("mobile", false);
        mPrint = o.optBoolean("print", false);
        mAutoEntry = o.optBoolean("auto_entry", false);

        // Every list is rebuilt from scratch, so calling this again for a fetched reply replaces
        // entries instead of appending to them.
        mRules = new ArrayList<>();
        JSONArray rules = o.optJSONArray("rules");
        // The null check in the loop condition turns a missing or non-array key into an empty
        // list.
        for (int i = 0; rules != null && i < rules.length(); i++) {
            mRules.add(rules.optString(i, ""));
        }
        mCategories = optIntegers(o, "categories");
        mRegions = optIntegers(o, "regions");

        mLocations = new ArrayList<>();
        JSONArray locations = o.optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            // Entries that are not objects are skipped rather than failing the whole parse.
            JSONObject location = locations.optJSONObject(i);
            if (location != null) {
                mLocations.add(new Location(location));
            }
        }

        JSONObject provider = o.optJSONObject("provider");
        // Unlike the fulfillment, the provider is null when absent, so getProvider can return
        // null.
        mProvider = provider != null ? new Provider(provider) : null;
        JSONObject fulfillment = o.optJSONObject("fulfillment");
        // A new empty Fulfillment is used when absent, so getFulfillment is not null unless
        // setFulfillment is given null.
        mFulfillment = fulfillment != null ? new Fulfillment(fulfillment) : new Fulfillment();

        mSurveyQuestions = new ArrayList<>();
        JSONArray questions = o.optJSONArray("survey_questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question != null) {
                mSurveyQuestions.add(new SurveyQuestion(question));
            }
        }
    }

    /**
     * A missing or non-positive value gives null instead of a Date at the epoch.
     */
    private static Date optDate(JSONObject o, String key) {
        long time = o.optLong(key, 0);
        return time > 0 ? new Date(time) : null;
    }

    private static List<Integer> optIntegers(JSONObject o, String key) {
        List<Integer> list = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt gives 0 for an element that is not a number, e.g. [3, "x"] becomes [3, 0].
            list.add(array.optInt(i));
        }
        return list;
    }

    /**
     * Loads the reward's full details. The answer comes as a GotRewardMessage, or as a
     * FailedToGetRewardMessage with getErrorGettingReward set.
     */
    public void fetchReward(Context context) {
        mGettingReward = true;
        mErrorGettingReward = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Cleared before parsing so the flag is already false when either message is
                // posted.
                mGettingReward = false;
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    // A "status" above 0 is the server refusing, such as for an unknown reward.
                    if (data.optInt("status", 0) > 0) {
                        // Thrown before saveRewardFromJSONObject, so a refused reply leaves the
                        // current fields untouched and is stored as the error.
                        throw new BaseException(data.getInt("status"), WebService.optString(data, "message"), data);
                    }
                    // Overwrites this same object, so screens holding it see the full details
                    // after GotRewardMessage.
                    saveRewardFromJSONObject(data);
                    EventBus.getDefault().post(new GotRewardMessage());
                } catch (Exception exception) {
                    mErrorGettingReward = exception;
                    EventBus.getDefault().post(new FailedToGetRewardMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingReward = false;
                mErrorGettingReward = exception;
                EventBus.getDefault().post(new FailedToGetRewardMessage());
            }
        });
        // The path uses the current id, e.g. 17 requests /member/rewards/17.
        webService.callQummuteWebservice("/member/rewards/" + mRewardId, "GET", null, null, null, false, null);
    }

    public void displayedOfferAd(Context context) {
        reportDisplayed(context, "ad");
    }

    public void displayedOfferDetails(Context context) {
        reportDisplayed(context, "details");
    }

    /**
     * Tells the server the offer's ad or details were shown; nothing waits for the answer.
     */
    private void reportDisplayed(Context context, String what) {
        WebService webService = new WebService(context.getApplicationContext());
        // Both callbacks are empty, so a failed report is dropped and no message is posted.
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
            }

            @Override
            public void onDownloadFailed(Exception exception) {
            }
        });
        Map<String, String> parameters = new HashMap<>();
        // The value is "ad" from displayedOfferAd or "details" from displayedOfferDetails.
        parameters.put("displayed", what);
        webService.callQummuteWebservice("/member/rewards/" + mRewardId + "/displayed", "POST", null, null, parameters, false, null);
    }

    /**
     * The JSON the reward was read from, with the delivery the member chose, so a stored redeemed
     * reward reads back with it.
     */
    public String toJSONString() {
        try {
            // Parses a new copy from mJson each time, so the reward's own fields are not written
            // back and only the delivery choice is added.
            JSONObject o = new JSONObject(mJson);
            // Reuses the stored fulfillment object when present, keeping its other keys, and
            // starts an empty one otherwise.
            JSONObject fulfillment = o.optJSONObject("fulfillment") != null ? o.getJSONObject("fulfillment") : new JSONObject();
            // JSONObject.put returns the same object, so this puts the updated fulfillment back
            // under its key.
            o.put("fulfillment", fulfillment.put("selected_mobile", mFulfillment.isSelectedMobile()));
            return o.toString();
        } catch (Exception exception) {
            // If mJson cannot be parsed it is returned unchanged, without the delivery choice.
            return mJson;
        }
    }

    public Spanned getNameSpanned() {
        // A null name becomes an empty string, and legacy mode turns HTML tags in the text into
        // styled spans.
        return Html.fromHtml(mName != null ? mName : "", Html.FROM_HTML_MODE_LEGACY);
    }

    public Spanned getDetailsSpanned() {
        return Html.fromHtml(mDetails != null ? mDetails : "", Html.FROM_HTML_MODE_LEGACY);
    }

    public Spanned getTermsSpanned() {
        return Html.fromHtml(mTerms != null ? mTerms : "", Html.FROM_HTML_MODE_LEGACY);
    }

    public int getRewardId() {
        return mRewardId;
    }

    /**
     * fetchReward and reportDisplayed build their request paths from this id.
     */
    public void setRewardId(int rewardId) {
        mRewardId = rewardId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getRewardCompany() {
        return mRewardCompany;
    }

    public String getDetails() {
        return mDetails;
    }

    public String getTerms() {
        return mTerms;
    }

    public String getRule() {
        return mRule;
    }

    public List<String> getRules() {
        return mRules;
    }

    public int getPoints() {
        return mPoints;
    }

    public int getUserPointsAvailable() {
        return mUserPointsAvailable;
    }

    public double getDollarValue() {
        return mDollarValue;
    }

    public int getRewardType() {
        return mRewardType;
    }

    public List<Integer> getCategories() {
        return mCategories;
    }

    public List<Integer> getRegions() {
        return mRegions;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public double getDistanceFromHome() {
        return mDistanceFromHome;
    }

    public double getDistanceFromOrg() {
        return mDistanceFromOrg;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getExpireDate() {
        return mExpireDate;
    }

    public boolean isWarnAboutExpiration() {
        return mWarnAboutExpiration;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getAd() {
        return mAd;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public boolean isFeatured() {
        return mFeatured;
    }

    public boolean isMobile() {
        return mMobile;
    }

    public boolean isPrint() {
        return mPrint;
    }

    public boolean isAutoEntry() {
        return mAutoEntry;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public Fulfillment getFulfillment() {
        return mFulfillment;
    }

    /**
     * toJSONString reads selected_mobile from whatever fulfillment is set here.
     */
    public void setFulfillment(Fulfillment fulfillment) {
        mFulfillment = fulfillment;
    }

    public List<SurveyQuestion> getSurveyQuestions() {
        return mSurveyQuestions;
    }

    /**
     * True only between the start of fetchReward and the start of its callback.
     */
    public boolean isGettingReward() {
        return mGettingReward;
    }

    public Exception getErrorGettingReward() {
        return mErrorGettingReward;
    }
}
