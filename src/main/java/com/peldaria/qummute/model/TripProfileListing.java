/*
 * Holds a short summary of a trip profile parsed from JSON, for listing with the icon for its
 * mode. The constructor runs init and then saveTripProfileListingFromJSONObject. So the compressed
 * work week and recurrence start as non-null defaults and are replaced only when the JSON carries
 * them.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import org.json.JSONObject;

public class TripProfileListing {

    private CompressedWorkWeek mCompressedWorkWeek;
    private boolean mExpired;
    private int mTripProfileId;
    private int mMode;
    private String mName;
    private TripRecurrence mRecurrence;

    /**
     * A null object leaves just the init defaults, with id and mode 0, expired false and name
     * null.
     */
    public TripProfileListing(JSONObject jsonObject) {
        init();
        saveTripProfileListingFromJSONObject(jsonObject);
    }

    private void init() {
        mCompressedWorkWeek = new CompressedWorkWeek();
        mRecurrence = new TripRecurrence();
    }

    /**
     * Overwrites only fields whose keys are present. If "compressed" or "recurrence" is present
     * but not a JSON object, optJSONObject yields null. That null is then passed to the
     * CompressedWorkWeek or TripRecurrence constructor, replacing the default.
     */
    public void saveTripProfileListingFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("compressed"))
                mCompressedWorkWeek = new CompressedWorkWeek(jsonObject.optJSONObject("compressed"));
            if (jsonObject.has("expired"))
                mExpired = jsonObject.optBoolean("expired", false);
            if (jsonObject.has("id"))
                mTripProfileId = jsonObject.optInt("id", 0);
            if (jsonObject.has("mode"))
                mMode = jsonObject.optInt("mode", 0);
            if (jsonObject.has("name"))
                mName = WebService.optString(jsonObject, "name");
            if (jsonObject.has("recurrence"))
                mRecurrence = new TripRecurrence(jsonObject.optJSONObject("recurrence"));
        }
    }

    public CompressedWorkWeek getCompressedWorkWeek() {
        return mCompressedWorkWeek;
    }

    public void setCompressedWorkWeek(CompressedWorkWeek compressedWorkWeek) {
        mCompressedWorkWeek = compressedWorkWeek;
    }

    public boolean isExpired() {
        return mExpired;
    }

    public void setExpired(boolean expired) {
        mExpired = expired;
    }

    public int getTripProfileId() {
        return mTripProfileId;
    }

    public void setTripProfileId(int tripProfileId) {
        mTripProfileId = tripProfileId;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public TripRecurrence getRecurrence() {
        return mRecurrence;
    }

    public void setRecurrence(TripRecurrence recurrence) {
        mRecurrence = recurrence;
    }

    /**
     * Looks up the drawable on every call, without the caching TripListing.getIcon does, using the
     * same mode-to-drawable mapping. Modes outside the switch return null.
     */
    public Drawable getIcon(Context context) {
        switch (mMode) {
            // 4, 5 and 18 are all rideshare modes
            case 4:
            case 5:
            case 18:
                return AppCompatResources.getDrawable(context, 2131231089);
            case 13:
                return AppCompatResources.getDrawable(context, 2131231104);
            case 6:
                return AppCompatResources.getDrawable(context, 2131231085);
            case 7:
                return AppCompatResources.getDrawable(context, 2131231109);
            case 15:
                return AppCompatResources.getDrawable(context, 2131231087);
            case 8:
                return AppCompatResources.getDrawable(context, 2131231102);
            case 12:
                return AppCompatResources.getDrawable(context, 2131231091);
            case 16:
                return AppCompatResources.getDrawable(context, 2131231094);
            case 17:
                return AppCompatResources.getDrawable(context, 2131231099);
            case 14:
                return AppCompatResources.getDrawable(context, 2131231095);
        }
        return null;
    }
}
