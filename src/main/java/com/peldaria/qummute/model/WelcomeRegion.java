package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * A region as the welcome list of /public/regions/welcome gives it; Branding picks its
 * operating region from these.
 */
public class WelcomeRegion {

    private final int mRegionId;
    private final String mName;

    public WelcomeRegion(JSONObject jsonObject) {
        mRegionId = jsonObject.optInt("id", 0);
        mName = WebService.optString(jsonObject, "name");
    }

    public int getRegionId() {
        return mRegionId;
    }

    public String getName() {
        return mName;
    }
}
