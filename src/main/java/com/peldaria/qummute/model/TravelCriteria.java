/*
 * Holds a member's travel modes, match preferences and carpool settings, and converts them to and
 * from JSON under the same eight keys. The JSON constructor reads each key with a default: false
 * for flags, 0 for gender and smoke, and 1 for the role. So a missing key, or a null object, gives
 * the same values as the no-argument constructor. The copy constructor round-trips its source
 * through toJSONObject, so the copy holds its own field values.
 */
package com.peldaria.qummute.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a member travels and whom they will share a ride with: the modes they use, their carpooling
 * role (1 driver or rider, 2 driver, 3 rider) and vehicle, and their match preferences for gender
 * and smoking (MatchPreference values).
 */
public class TravelCriteria {
    private boolean mBike;
    private boolean mWalk;
    private boolean mTransit;
    private boolean mRideshare;
    private int mGender;
    private int mSmoke;
    /**
     * Starts at 1, the same default the JSON constructor falls back to when "carpooling_role" is
     * missing. A criteria built without a role therefore always reads as role 1.
     */
    private int mCarpoolingRole = 1;
    private boolean mCarpoolingVehicle;

    public TravelCriteria() {
    }

    public TravelCriteria(JSONObject jsonObject) {
        if (jsonObject != null) {
            mBike = jsonObject.optBoolean("bike", false);
            mWalk = jsonObject.optBoolean("walk", false);
            mTransit = jsonObject.optBoolean("transit", false);
            mRideshare = jsonObject.optBoolean("rideshare", false);
            mGender = jsonObject.optInt("gender", 0);
            mSmoke = jsonObject.optInt("smoke", 0);
            mCarpoolingRole = jsonObject.optInt("carpooling_role", 1);
            mCarpoolingVehicle = jsonObject.optBoolean("carpooling_vehicle", false);
        }
    }

    public TravelCriteria(TravelCriteria other) {
        // A null source passes null to the JSON constructor, which leaves every field at its
        // default. Otherwise all eight fields are copied through their JSON form.
        this(other == null ? null : other.toJSONObject());
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("bike", mBike)
                    .put("walk", mWalk)
                    .put("transit", mTransit)
                    .put("rideshare", mRideshare)
                    .put("gender", mGender)
                    .put("smoke", mSmoke)
                    .put("carpooling_role", mCarpoolingRole)
                    .put("carpooling_vehicle", mCarpoolingVehicle);
        } catch (JSONException e) {
            // On a JSONException the caller gets an empty object. The JSON constructor reads that
            // as all defaults, so a copy made this way loses the source's values.
            return new JSONObject();
        }
    }

    public boolean isBike() {
        return mBike;
    }

    public void setBike(boolean bike) {
        mBike = bike;
    }

    public boolean isWalk() {
        return mWalk;
    }

    public void setWalk(boolean walk) {
        mWalk = walk;
    }

    public boolean isTransit() {
        return mTransit;
    }

    public void setTransit(boolean transit) {
        mTransit = transit;
    }

    public boolean isRideshare() {
        return mRideshare;
    }

    public void setRideshare(boolean rideshare) {
        mRideshare = rideshare;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getSmoke() {
        return mSmoke;
    }

    public void setSmoke(int smoke) {
        mSmoke = smoke;
    }

    public int getCarpoolingRole() {
        return mCarpoolingRole;
    }

    public void setCarpoolingRole(int carpoolingRole) {
        mCarpoolingRole = carpoolingRole;
    }

    public boolean isCarpoolingVehicle() {
        return mCarpoolingVehicle;
    }

    public void setCarpoolingVehicle(boolean carpoolingVehicle) {
        mCarpoolingVehicle = carpoolingVehicle;
    }
}
