package com.peldaria.qummute.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An organization's rule for verifying members' emails: the address endings ("postfixes", such
 * as "@example.org") accepted for one affiliation, or for all when the affiliation id is 0 or
 * less.
 */
public class EmailVerify implements Serializable {

    private final int mAffiliationId;
    private final List<String> mPostfixes;

    /**
     * Reads "affiliationId" and the "postfixes" array.
     */
    public EmailVerify(JSONObject jsonObject) {
        mAffiliationId = jsonObject.optInt("affiliationId", 0);
        mPostfixes = new ArrayList<String>();
        JSONArray postfixes = jsonObject.optJSONArray("postfixes");
        if (postfixes != null) {
            for (int i = 0; i < postfixes.length(); i++)
                mPostfixes.add(postfixes.optString(i));
        }
    }

    public int getAffiliationId() {
        return mAffiliationId;
    }

    public List<String> getPostfixes() {
        return mPostfixes;
    }
}
