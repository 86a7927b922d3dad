package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * When a volunteer driver is available on one weekday (0 Sunday to 6 Saturday): from and to in
 * minutes after midnight, -1 until chosen.
 */
public class VolunteerDayTimes implements Serializable {
    private final int mDay;
    private boolean mInclude;
    private int mFromTime;
    private int mToTime;

    public VolunteerDayTimes(int day) {
        mDay = day;
        mFromTime = -1;
        mToTime = -1;
    }

    public VolunteerDayTimes(VolunteerDayTimes volunteerDayTimes) {
        mDay = volunteerDayTimes.getDay();
        mInclude = volunteerDayTimes.isInclude();
        mFromTime = volunteerDayTimes.getFromTime();
        mToTime = volunteerDayTimes.getToTime();
    }

    /** A day read from a profile is one the volunteer drives. */
    public VolunteerDayTimes(JSONObject jsonObject) {
        mDay = jsonObject.optInt("day", 0);
        mInclude = true;
        mFromTime = jsonObject.optInt("from", -1);
        mToTime = jsonObject.optInt("to", -1);
    }

    public int getDay() {
        return mDay;
    }

    public boolean isInclude() {
        return mInclude;
    }

    public void setInclude(boolean include) {
        mInclude = include;
    }

    public int getFromTime() {
        return mFromTime;
    }

    public void setFromTime(int fromTime) {
        mFromTime = fromTime;
    }

    public int getToTime() {
        return mToTime;
    }

    public void setToTime(int toTime) {
        mToTime = toTime;
    }
}
