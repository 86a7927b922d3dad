/*
 * Turns the server's "data" into two Settings blocks and a recurring trip count, and turns an
 * instance back into form parameters for sending. The blocks held by an instance are replaced only
 * after a successful GET or POST. The answer to a change is stored in the instance the method was
 * called on, not in the instance passed in. A flag stops fetches from overlapping and keeps the
 * last fetch error for the screen.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Which emails the member's primary and secondary addresses receive, from and to
 * /member/emailnotifications. get() holds the saved settings; a screen fills its own instance
 * with the settings to send. Results are announced through the EventBus messages below.
 */
public class EmailNotifications {

    /**
     * None of these messages carries data. Receivers read the getters of get().
     */
    public static class GotEmailNotificationsMessage {}
    public static class FailedToGetEmailNotificationsMessage {}
    public static class ChangedEmailNotificationsMessage {}
    public static class FailedToChangeEmailNotificationsMessage {}

    /**
     * The email address of one block and what it is sent. JSON names are the field names in
     * lower camel case (email, whatsNew, features ... recurring).
     */
    public static class Settings {

        /**
         * Starts as "" rather than null.
         */
        private String mEmail = "";
        private boolean mWhatsNew;
        private boolean mFeatures;
        private boolean mSpecial;
        private boolean mDrawing;
        private boolean mMember;
        private boolean mRecord;
        private boolean mRaces;
        private boolean mAutoRecord;
        private boolean mRecurring;

        /**
         * Any missing flag becomes false.
         */
        private void saveFromJSONObject(JSONObject jsonObject) {
            mEmail = WebService.optString(jsonObject, "email");
            mWhatsNew = jsonObject.optBoolean("whatsNew", false);
            mFeatures = jsonObject.optBoolean("features", false);
            mSpecial = jsonObject.optBoolean("special", false);
            mDrawing = jsonObject.optBoolean("drawing", false);
            mMember = jsonObject.optBoolean("member", false);
            mRecord = jsonObject.optBoolean("record", false);
            mRaces = jsonObject.optBoolean("races", false);
            mAutoRecord = jsonObject.optBoolean("autoRecord", false);
            mRecurring = jsonObject.optBoolean("recurring", false);
        }

        /**
         * Adds ten entries per block, named with brackets, for example "secondary[autoRecord]" =
         * "true". Every flag is sent as "true" or "false".
         */
        private void putParameters(Map<String, Object> parameters, String prefix) {
            parameters.put(prefix + "[email]", mEmail);
            parameters.put(prefix + "[whatsNew]", String.valueOf(mWhatsNew));
            parameters.put(prefix + "[features]", String.valueOf(mFeatures));
            parameters.put(prefix + "[special]", String.valueOf(mSpecial));
            parameters.put(prefix + "[drawing]", String.valueOf(mDrawing));
            parameters.put(prefix + "[member]", String.valueOf(mMember));
            parameters.put(prefix + "[record]", String.valueOf(mRecord));
            parameters.put(prefix + "[races]", String.valueOf(mRaces));
            parameters.put(prefix + "[autoRecord]", String.valueOf(mAutoRecord));
            parameters.put(prefix + "[recurring]", String.valueOf(mRecurring));
        }

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String email) {
            mEmail = email;
        }

        public boolean isWhatsNew() {
            return mWhatsNew;
        }

        public void setWhatsNew(boolean whatsNew) {
            mWhatsNew = whatsNew;
        }

        public boolean isFeatures() {
            return mFeatures;
        }

        public void setFeatures(boolean features) {
            mFeatures = features;
        }

        public boolean isSpecial() {
            return mSpecial;
        }

        public void setSpecial(boolean special) {
            mSpecial = special;
        }

        public boolean isDrawing() {
            return mDrawing;
        }

        public void setDrawing(boolean drawing) {
            mDrawing = drawing;
        }

        public boolean isMember() {
            return mMember;
        }

        public void setMember(boolean member) {
            mMember = member;
        }

        public boolean isRecord() {
            return mRecord;
        }

        public void setRecord(boolean record) {
            mRecord = record;
        }

        public boolean isRaces() {
            return mRaces;
        }

        public void setRaces(boolean races) {
            mRaces = races;
        }

        public boolean isAutoRecord() {
            return mAutoRecord;
        }

        public void setAutoRecord(boolean autoRecord) {
            mAutoRecord = autoRecord;
        }

        public boolean isRecurring() {
            return mRecurring;
        }

        public void setRecurring(boolean recurring) {
            mRecurring = recurring;
        }
    }

    /**
     * Created on the first get(). This instance holds the settings last read from the server.
     */
    private static EmailNotifications sEmailNotifications;

    /**
     * Replaced by a new Settings on every successful read, so a Settings a screen already holds
     * keeps its own values.
     */
    private Settings mPrimary = new Settings();
    private Settings mSecondary = new Settings();
    private int mRecurringTripCount;
    private Date mUpdatedDate;
    /**
     * Cleared on success and on failure, so another fetch can start afterwards.
     */
    private boolean mGettingEmailNotifications;
    /**
     * Cleared when a fetch starts and set only when a fetch fails.
     */
    private Exception mErrorFetchingEmailNotifications;

    public static EmailNotifications get() {
        if (sEmailNotifications == null) {
            sEmailNotifications = new EmailNotifications();
        }

        return sEmailNotifications;
    }

    /**
     * Public, so a screen can build a separate instance to edit and pass to
     * changeEmailNotifications.
     */
    public EmailNotifications() {
    }

    /**
     * Reads primary, secondary and recurringTripCount.
     */
    private void saveFromJSONObject(JSONObject data) {
        Settings primary = new Settings();
        // A missing block is read from an empty object, which gives every flag false.
        primary.saveFromJSONObject(data.optJSONObject("primary") != null ? data.optJSONObject("primary") : new JSONObject());
        Settings secondary = new Settings();
        secondary.saveFromJSONObject(data.optJSONObject("secondary") != null ? data.optJSONObject("secondary") : new JSONObject());
        // Both blocks are swapped in only after both have been parsed.
        mPrimary = primary;
        mSecondary = secondary;
        // A missing count becomes 0.
        mRecurringTripCount = data.optInt("recurringTripCount", 0);
        // Stamped on every successful read, whether it came from a fetch or a change.
        mUpdatedDate = new Date();
    }

    /**
     * While a fetch is running, further calls post nothing and rely on its message.
     */
    public void fetchEmailNotifications(Context context) {
        // A skipped call posts nothing. Its caller learns the outcome from the running fetch's
        // message.
        if (mGettingEmailNotifications)
            return;

        mGettingEmailNotifications = true;
        mErrorFetchingEmailNotifications = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    // When the answer has no "data", the exception goes to onDownloadFailed, which
                    // records it and clears the flag.
                    saveFromJSONObject(new JSONObject(response).getJSONObject("data"));
                    // The flag is cleared before the post, so a receiver can start another fetch
                    // right away.
                    mGettingEmailNotifications = false;
                    EventBus.getDefault().post(new GotEmailNotificationsMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorFetchingEmailNotifications = exception;
                mGettingEmailNotifications = false;
                EventBus.getDefault().post(new FailedToGetEmailNotificationsMessage());
            }
        });
        webService.callQummuteWebservice("/member/emailnotifications", "GET", null, null, null, false, null);
    }

    /**
     * Sends every setting of both addresses; on success these settings hold what the server
     * saved.
     */
    public void changeEmailNotifications(Context context, EmailNotifications emailNotifications) {
        // The parameters come from the argument, but the server's answer is stored in this
        // instance.
        Map<String, Object> parameters = new HashMap<String, Object>();
        emailNotifications.getPrimary().putParameters(parameters, "primary");
        emailNotifications.getSecondary().putParameters(parameters, "secondary");
        // The count is sent as text, alongside the twenty block entries.
        parameters.put("recurringTripCount", String.valueOf(emailNotifications.getRecurringTripCount()));

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    // A "status" greater than 0 is a refusal: nothing is stored. A missing status
                    // or a status of 0 counts as success.
                    if (data.optInt("status", 0) > 0) {
                        EventBus.getDefault().post(new FailedToChangeEmailNotificationsMessage());
                        return;
                    }
                    // The argument instance is not updated unless it is this same object.
                    saveFromJSONObject(data);
                    EventBus.getDefault().post(new ChangedEmailNotificationsMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // Unlike a fetch, a failed change keeps no exception.
                EventBus.getDefault().post(new FailedToChangeEmailNotificationsMessage());
            }
        });
        webService.callQummuteWebservice("/member/emailnotifications", "POST", null, null, parameters, false, null);
    }

    public Settings getPrimary() {
        return mPrimary;
    }

    public Settings getSecondary() {
        return mSecondary;
    }

    public int getRecurringTripCount() {
        return mRecurringTripCount;
    }

    public void setRecurringTripCount(int recurringTripCount) {
        mRecurringTripCount = recurringTripCount;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingEmailNotifications() {
        return mGettingEmailNotifications;
    }

    public Exception getErrorFetchingEmailNotifications() {
        return mErrorFetchingEmailNotifications;
    }
}
