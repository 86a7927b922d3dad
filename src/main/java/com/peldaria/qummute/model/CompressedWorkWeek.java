package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * The compressed work week of a trip: its schedule type (440 for a 4/40 week, 980 for a 9/80
 * one) and the day off.
 */
public class CompressedWorkWeek {
    private int mType;
    private int mDay;

    public CompressedWorkWeek() {
    }

    /**
     * A null object leaves type and day at 0.
     */
    public CompressedWorkWeek(JSONObject jsonObject) {
        if (jsonObject != null) {
            mType = jsonObject.optInt("type", 0);
            mDay = jsonObject.optInt("day", 0);
        }
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }
}
