/*
 * Caches the help topics and their headings from /public/help/topics, in the server's order, and
 * announces results on the EventBus. Once a load has succeeded, fetchTopics posts
 * GotHelpTopicsMessage at once; before that it starts refreshTopics. refreshTopics runs one
 * request at a time, replaces the list on success and records the error on failure. Subscribers
 * then read getTopics, isGettingTopics and getErrorGettingTopics.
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
 * Every help topic with its headings, in the order the server lists them.
 */
public class HelpTopics {
    private static HelpTopics sHelpTopics;

    private List<HelpTopic> mTopics;
    /**
     * Set only by a successful load, and fetchTopics takes it as the sign that mTopics holds
     * server data.
     */
    private Date mUpdatedDate;
    private boolean mGettingTopics;
    private Exception mErrorGettingTopics;

    public static class GotHelpTopicsMessage {}

    public static class FailedToGetHelpTopicsMessage {}

    public static HelpTopics get() {
        if (sHelpTopics == null) {
            sHelpTopics = new HelpTopics();
        }
        return sHelpTopics;
    }

    private HelpTopics() {
        mTopics = new ArrayList<>();
    }

    /**
     * Reads the "data" array of a topics answer; shared with TopHelpTopics.
     */
    static List<HelpTopic> parseTopics(String result) throws Exception {
        // Throws when the answer is not JSON or has no "data" array, so the caller's old list
        // stays.
        JSONArray data = new JSONObject(result).getJSONArray("data");
        List<HelpTopic> topics = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            topics.add(new HelpTopic(data.getJSONObject(i)));
        }
        return topics;
    }

    /**
     * Answers at once from what was loaded before; refreshTopics asks the server again.
     */
    public void fetchTopics(Context context) {
        // After a failed first load the date is still null, so each call asks the server again.
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotHelpTopicsMessage());
        } else {
            refreshTopics(context);
        }
    }

    public void refreshTopics(Context context) {
        // A call while a request is running does nothing, and the running request's message
        // answers it.
        if (mGettingTopics) {
            return;
        }
        mGettingTopics = true;
        mErrorGettingTopics = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    mTopics = parseTopics(result);
                    mUpdatedDate = new Date();
                    // The flag is cleared before posting, so subscribers see isGettingTopics as
                    // false.
                    mGettingTopics = false;
                    EventBus.getDefault().post(new GotHelpTopicsMessage());
                } catch (Exception exception) {
                    // A parse error takes the same path as a failed download: the flag is cleared,
                    // the error stored, the failure posted and the old topics kept.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingTopics = false;
                mErrorGettingTopics = exception;
                EventBus.getDefault().post(new FailedToGetHelpTopicsMessage());
            }
        });
        webService.callQummuteWebservice("/public/help/topics", "GET", null, null, null, false, null);
    }

    /**
     * The topic with this id, or null when none has it.
     */
    public HelpTopic topicWithId(int topicId) {
        // Headings are searched too. An entry without "id" reads as -1, so topicWithId(-1) can
        // return it.
        for (HelpTopic topic : mTopics) {
            if (topic.getTopicId() == topicId) {
                return topic;
            }
        }
        return null;
    }

    public List<HelpTopic> getTopics() {
        return mTopics;
    }

    public boolean isGettingTopics() {
        return mGettingTopics;
    }

    public Exception getErrorGettingTopics() {
        return mErrorGettingTopics;
    }
}
