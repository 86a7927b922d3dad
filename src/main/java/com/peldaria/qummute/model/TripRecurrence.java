package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a trip profile repeats: from a start date to an optional end date, on the listed days of the
 * week (0 is Sunday), with the driver value of each day at the same index.
 */
public class TripRecurrence implements Serializable {

    private Date mStartDate;
    private Date mEndDate;
    private List<Integer> mDays = new ArrayList<>();
    private List<Integer> mDrivers = new ArrayList<>();

    public TripRecurrence() {
    }

    /**
     * Dates are epoch milliseconds; a missing or non-positive one stays null.
     */
    public TripRecurrence(JSONObject jsonObject) {
        if (jsonObject != null) {
            long start = jsonObject.optLong("start", 0);
            if (start > 0)
                mStartDate = new Date(start);
            long end = jsonObject.optLong("end", 0);
            if (end > 0)
                mEndDate = new Date(end);
            mDays = intList(jsonObject.optJSONArray("days"));
            mDrivers = intList(jsonObject.optJSONArray("drivers"));
        }
    }

    private static List<Integer> intList(JSONArray array) {
        List<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++)
                list.add(array.optInt(i));
        }
        return list;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public List<Integer> getDays() {
        return mDays;
    }

    public List<Integer> getDrivers() {
        return mDrivers;
    }
}
