package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One reason a member may give for deleting the account, with the rebuttal shown before the
 * account is deleted (empty when there is none).
 */
public class DeleteReason implements Serializable {
    private final int mReasonId;
    private final String mReason;
    private final String mRebuttal;

    public DeleteReason(JSONObject jsonObject) {
        mReasonId = jsonObject.optInt("id", 0);
        mReason = WebService.optString(jsonObject, "reason");
        mRebuttal = WebService.optString(jsonObject, "rebuttal");
    }

    public int getReasonId() {
        return mReasonId;
    }

    public String getReason() {
        return mReason;
    }

    public String getRebuttal() {
        return mRebuttal;
    }
}
