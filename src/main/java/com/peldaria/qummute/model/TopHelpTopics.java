/*
 * Keeps one shared, lazily created list of help topics from /public/help/topics/top, parsed by
 * HelpTopics.parseTopics, and reports each load on the default EventBus. fetchTopics serves a list
 * loaded once, refreshTopics refuses a second request while one is out, and a failed load keeps
 * the previous list.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The most asked help topics, offered before the contact form.
 */
public class TopHelpTopics {
    private static TopHelpTopics sTopHelpTopics;

    private List<HelpTopic> mTopics;
    private Date mUpdatedDate;
    /**
     * While true, refreshTopics returns without sending or posting; the pending reply posts the
     * message instead.
     */
    private boolean mGettingTopics;

    public static class GotTopHelpTopicsMessage {}

    public static class FailedToGetTopHelpTopicsMessage {}

    public static TopHelpTopics get() {
        if (sTopHelpTopics == null) {
            sTopHelpTopics = new TopHelpTopics();
        }
        return sTopHelpTopics;
    }

    private TopHelpTopics() {
        mTopics = new ArrayList<>();
    }

    /**
     * Answers at once from what was loaded before; refreshTopics asks the server again.
     */
    public void fetchTopics(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotTopHelpTopicsMessage());
        } else {
            refreshTopics(context);
        }
    }

    public void refreshTopics(Context context) {
        if (mGettingTopics) {
            return;
        }
        mGettingTopics = true;
        // The listener does not capture context, and WebService gets only the application context.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    mTopics = HelpTopics.parseTopics(result);
                    // mUpdatedDate is set only on success, so fetchTopics keeps asking the server
                    // until a load works.
                    mUpdatedDate = new Date();
                    mGettingTopics = false;
                    EventBus.getDefault().post(new GotTopHelpTopicsMessage());
                } catch (Exception exception) {
                    // A reply parseTopics cannot handle fails like a network error, clearing the
                    // flag and posting the failure message.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingTopics = false;
                EventBus.getDefault().post(new FailedToGetTopHelpTopicsMessage());
            }
        });
        webService.callQummuteWebservice("/public/help/topics/top", "GET", null, null, null, false, null);
    }

    public List<HelpTopic> getTopics() {
        return mTopics;
    }

    public boolean isGettingTopics() {
        return mGettingTopics;
    }
}
