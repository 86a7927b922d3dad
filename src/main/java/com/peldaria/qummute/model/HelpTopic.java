package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One help topic with its HTML text, or a heading that groups the topics after it.
 */
public class HelpTopic implements Serializable {
    private final int mTopicId;
    private final String mTitle;
    private final boolean mTopicHeading;
    private final String mText;

    public HelpTopic(JSONObject o) {
        mTopicId = o.optInt("id", -1);
        mTitle = WebService.optString(o, "title");
        mTopicHeading = o.optBoolean("heading", false);
        mText = WebService.optString(o, "text");
    }

    public int getTopicId() {
        return mTopicId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isTopicHeading() {
        return mTopicHeading;
    }

    public String getText() {
        return mText;
    }
}
