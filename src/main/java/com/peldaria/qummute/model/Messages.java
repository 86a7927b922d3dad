package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's messages, how many are unread, and the poll waiting for the member, if any.
 */
public class Messages {
    private static Messages sMessages;

    private List<JSONObject> mMessages;
    private int mUnreadMessages;
    private Poll mPoll;
    private Date mUpdatedDate;
    private boolean mGettingMessages;

    public static class GotMessagesMessage {}

    public static class FailedToGetMessagesMessage {}

    public static class UnreadMessagesChangedMessage {}

    public static Messages get() {
        if (sMessages == null) {
            sMessages = new Messages();
        }
        return sMessages;
    }

    private Messages() {
        mMessages = new ArrayList<>();
    }

    /**
     * Answers at once from what was loaded before; refreshMessages asks the server again.
     */
    public void fetchMessages(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotMessagesMessage());
        } else {
            refreshMessages(context);
        }
    }

    /**
     * Signed out, there are no messages: the list empties and the failure is announced.
     */
    public void refreshMessages(Context context) {
        if (!User.get(context).isLoggedIn()) {
            mMessages = new ArrayList<>();
            mPoll = null;
            setUnreadMessages(0);
            EventBus.getDefault().post(new FailedToGetMessagesMessage());
            return;
        }
        if (mGettingMessages) {
            return;
        }
        mGettingMessages = true;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    JSONArray messages = data.getJSONArray("messages");
                    List<JSONObject> list = new ArrayList<>();
                    int unread = 0;
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        list.add(message);
                        if (!message.optBoolean("read", false)) {
                            unread++;
                        }
                    }
                    mMessages = list;
                    JSONObject poll = data.optJSONObject("poll");
                    mPoll = poll != null ? new Poll(poll) : null;
                    mUpdatedDate = new Date();
                    mGettingMessages = false;
                    setUnreadMessages(unread);
                    EventBus.getDefault().post(new GotMessagesMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingMessages = false;
                EventBus.getDefault().post(new FailedToGetMessagesMessage());
            }
        });
        webService.callQummuteWebservice("/member/messages", "GET", null, null, null, false, null);
    }

    /**
     * Announced after every fetch, changed or not: a launch from a notification waits for it to
     * open Messages.
     */
    private void setUnreadMessages(int unreadMessages) {
        mUnreadMessages = unreadMessages;
        EventBus.getDefault().post(new UnreadMessagesChangedMessage());
    }

    public void deletePoll() {
        mPoll = null;
    }

    public List<JSONObject> getMessages() {
        return mMessages;
    }

    public int getUnreadMessages() {
        return mUnreadMessages;
    }

    public Poll getPoll() {
        return mPoll;
    }
}
