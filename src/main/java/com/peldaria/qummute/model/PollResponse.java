package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * One choice of a poll, or its free-text "other" choice, with the votes it has had.
 */
public class PollResponse {
    private final int mResponseId;
    private String mResponse;
    private final boolean mOther;
    private int mVotes;
    private String mVotePercentage;

    public PollResponse(JSONObject o) {
        mResponseId = o.optInt("id", -1);
        mResponse = WebService.optString(o, "response");
        mOther = o.optBoolean("other", false);
        mVotes = o.optInt("votes", 0);
        mVotePercentage = "";
    }

    public int getResponseId() {
        return mResponseId;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * The text the member typed for the "other" choice.
     */
    public void setResponse(String response) {
        mResponse = response;
    }

    public boolean isOther() {
        return mOther;
    }

    public int getVotes() {
        return mVotes;
    }

    public void setVotes(int votes) {
        mVotes = votes;
    }

    public String getVotePercentage() {
        return mVotePercentage;
    }

    public void setVotePercentage(String votePercentage) {
        mVotePercentage = votePercentage;
    }
}
