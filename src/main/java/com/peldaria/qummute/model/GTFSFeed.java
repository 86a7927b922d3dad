package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One transit agency's GTFS feed that a verified transit trip can be matched against.
 */
public class GTFSFeed implements Serializable {

    private final int mFeedId;
    private final String mAgencyName;

    public GTFSFeed(JSONObject jsonObject) {
        mFeedId = jsonObject.optInt("id", 0);
        mAgencyName = WebService.optString(jsonObject, "agency");
    }

    public int getFeedId() {
        return mFeedId;
    }

    public String getAgencyName() {
        return mAgencyName;
    }
}
