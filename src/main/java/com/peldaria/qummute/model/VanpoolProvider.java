package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * A vanpool operator of the region: its name and its website or "mailto:" address.
 */
public class VanpoolProvider {
    private final String mName;
    private final String mUrl;

    public VanpoolProvider(JSONObject jsonObject) {
        mName = WebService.optString(jsonObject, "name");
        mUrl = WebService.optString(jsonObject, "url");
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
