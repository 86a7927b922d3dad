package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An operating region a member joins. A branded region has its own app; a redirect region can
 * only be joined through that app (its store link or website).
 */
public class Region implements Serializable {

    private final int mRegionId;
    private final String mName;
    private final boolean mBranded;
    private final boolean mRedirect;
    private final String mAppName;
    private final String mAppWebsite;
    private final String mAppStoreWebsite;

    public Region(JSONObject jsonObject) {
        mRegionId = jsonObject.optInt("id", 0);
        mName = WebService.optString(jsonObject, "name");
        mBranded = jsonObject.optBoolean("branded", false);
        mRedirect = jsonObject.optBoolean("redirect", false);
        mAppName = WebService.optString(jsonObject, "appName");
        mAppWebsite = WebService.optString(jsonObject, "appWebsite");
        mAppStoreWebsite = WebService.optString(jsonObject, "appStoreWebsite");
    }

    public int getRegionId() {
        return mRegionId;
    }

    public String getName() {
        return mName;
    }

    public boolean isBranded() {
        return mBranded;
    }

    public boolean isRedirect() {
        return mRedirect;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppWebsite() {
        return mAppWebsite;
    }

    public String getAppStoreWebsite() {
        return mAppStoreWebsite;
    }
}
