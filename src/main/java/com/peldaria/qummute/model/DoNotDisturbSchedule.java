package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.view.Format;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * One do-not-disturb span: start and end in minutes after midnight (the span crosses midnight
 * when the end is earlier than the start) on the given days, 0 = Sunday through 6 = Saturday.
 */
public class DoNotDisturbSchedule {
    private int mStartTime;
    private int mEndTime;
    private List<Integer> mDays = new ArrayList<>();

    public DoNotDisturbSchedule() {
    }

    public DoNotDisturbSchedule(DoNotDisturbSchedule schedule) {
        mStartTime = schedule.mStartTime;
        mEndTime = schedule.mEndTime;
        mDays = new ArrayList<>(schedule.mDays);
    }

    DoNotDisturbSchedule(JSONObject jsonObject) {
        mStartTime = jsonObject.optInt("start", 0);
        mEndTime = jsonObject.optInt("end", 0);
        JSONArray days = jsonObject.optJSONArray("days");
        for (int i = 0; days != null && i < days.length(); i++) {
            mDays.add(days.optInt(i));
        }
    }

    JSONObject toJSON() throws Exception {
        return new JSONObject().put("start", mStartTime).put("end", mEndTime).put("days", new JSONArray(mDays));
    }

    /**
     * Whether this span covers the given day of week and minute of day. The part after midnight
     * of a span that crosses it belongs to the day the span started.
     */
    boolean covers(int day, int minutes) {
        if (mStartTime <= mEndTime) {
            return mDays.contains(day) && minutes >= mStartTime && minutes < mEndTime;
        }
        return (mDays.contains(day) && minutes >= mStartTime) || (mDays.contains((day + 6) % 7) && minutes < mEndTime);
    }

    public String timesString() {
        return Format.get().timeFromMinutes(mStartTime) + " - " + Format.get().timeFromMinutes(mEndTime);
    }

    /**
     * The days in week order, by their short names in the device language.
     */
    public String daysString(Context context) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if (mDays.contains(day)) {
                sb.append(sb.length() > 0 ? ", " : "").append(names[day + 1]);
            }
        }
        return sb.toString();
    }

    public int getStartTime() {
        return mStartTime;
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    public int getEndTime() {
        return mEndTime;
    }

    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    public List<Integer> getDays() {
        return mDays;
    }

    public void setDays(List<Integer> days) {
        mDays = days;
    }
}
