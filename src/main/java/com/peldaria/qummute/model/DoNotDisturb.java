/*
 * Keeps one shared copy of the member's do-not-disturb settings for verified trips, loads it from
 * the server and sends it back, and answers whether quiet time is in force at the moment. A fetch
 * and a save both pass the server's "data" object through read. read replaces the flags, the night
 * schedule and the custom list, and the update time is then stamped. isOn reads those same fields
 * against the device clock, so its answer changes as soon as a fetch, a save or a setter changes
 * them.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The member's do-not-disturb settings for verified trips: either basic (weekends and/or one
 * nightly span) or a list of custom schedules. Without a callback, a fetch is announced through
 * EventBus messages.
 */
public class DoNotDisturb {
    /**
     * Created on the first get(), so every caller reads and edits the same settings.
     */
    private static DoNotDisturb sDoNotDisturb;

    /**
     * Neither message carries data, so a receiver reads the new settings through the getters of
     * get().
     */
    public static class GotVerifiedTripsDoNotDisturbMessage {}
    public static class FailedToGetVerifiedTripsDoNotDisturbMessage {}

    /**
     * Receives null on success and the exception on failure.
     */
    public interface VerifiedTripsDoNotDisturbCallbackInterface {
        void done(Exception e);
    }

    /**
     * When true, isOn looks only at the custom schedules and ignores the weekend and night
     * settings.
     */
    private boolean mCustom;
    private boolean mWeekends;
    private boolean mNights;
    private DoNotDisturbSchedule mNightSchedule;
    /**
     * read replaces this list with a new one and never changes it in place. getCustomSchedules
     * hands out this same list, so edits made through it are what saveDoNotDisturb sends.
     */
    private List<DoNotDisturbSchedule> mCustomSchedules = new ArrayList<>();
    /**
     * Null until a fetch or a save has succeeded.
     */
    private Date mUpdatedDate;
    /**
     * Set back to 0 by each save that gets as far as sending its request.
     */
    private int mSaveDoNotDisturbErrorCode;

    public static DoNotDisturb get() {
        if (sDoNotDisturb == null) {
            sDoNotDisturb = new DoNotDisturb();
        }
        return sDoNotDisturb;
    }

    /**
     * Nights default to 10:00 PM to 5:00 AM every day.
     */
    private DoNotDisturb() {
        mNightSchedule = new DoNotDisturbSchedule();
        // 1320 = 22 × 60 and 300 = 5 × 60 minutes after midnight. The end is earlier than the
        // start, so the span runs over midnight.
        mNightSchedule.setStartTime(1320);
        mNightSchedule.setEndTime(300);
        // This default stays in place until a server answer contains a "night_schedule".
        mNightSchedule.setDays(Arrays.asList(0, 1, 2, 3, 4, 5, 6));
    }

    public void fetchDoNotDisturb(Context context, final VerifiedTripsDoNotDisturbCallbackInterface callback) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // When read throws, including for a "status" refusal, the failure path runs
                    // and the return stops the success report, so exactly one outcome is reported.
                    read(new JSONObject(result).getJSONObject("data"));
                    // Stamped only after read has succeeded.
                    mUpdatedDate = new Date();
                } catch (Exception ex) {
                    onDownloadFailed(ex);
                    return;
                }
                if (callback != null) {
                    callback.done(null);
                } else {
                    EventBus.getDefault().post(new GotVerifiedTripsDoNotDisturbMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                if (callback != null) {
                    callback.done(ex);
                } else {
                    EventBus.getDefault().post(new FailedToGetVerifiedTripsDoNotDisturbMessage());
                }
            }
        });
        webService.callQummuteWebservice("/member/verifiedtrips/donotdisturb", "GET", null, null, null, false, null);
    }

    /**
     * Sends the settings as they stand. The server's answer, the settings it kept, replaces
     * them. On failure the error code the server gave (509 overlapping schedules, 510 too many)
     * is kept for getSaveDoNotDisturbErrorCode, 0 when it gave none.
     */
    public void saveDoNotDisturb(Context context, final VerifiedTripsDoNotDisturbCallbackInterface callback) {
        // The booleans go as "true" or "false". The night schedule and the custom list go as JSON
        // text.
        Map<String, String> params = new HashMap<>();
        try {
            JSONArray schedules = new JSONArray();
            for (DoNotDisturbSchedule schedule : mCustomSchedules) {
                schedules.put(schedule.toJSON());
            }
            params.put("custom", String.valueOf(mCustom));
            params.put("weekends", String.valueOf(mWeekends));
            params.put("nights", String.valueOf(mNights));
            params.put("night_schedule", mNightSchedule.toJSON().toString());
            params.put("schedules", schedules.toString());
        } catch (Exception ex) {
            // Nothing is sent, and the error code keeps the value it had before.
            callback.done(ex);
            return;
        }
        // Cleared before sending, so a code left from an earlier failed save is not reported for
        // this one.
        mSaveDoNotDisturbErrorCode = 0;
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // A refusal thrown by read goes to onDownloadFailed, which picks up its code.
                    // For example, data {"status":509,...} stores 509.
                    read(new JSONObject(result).getJSONObject("data"));
                    mUpdatedDate = new Date();
                } catch (Exception ex) {
                    onDownloadFailed(ex);
                    return;
                }
                callback.done(null);
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                // A failure that is not a BaseException, such as unreadable JSON, leaves the code
                // at 0.
                if (ex instanceof BaseException) {
                    mSaveDoNotDisturbErrorCode = ((BaseException) ex).getErrorCode();
                }
                callback.done(ex);
            }
        });
        webService.callQummuteWebservice("/member/verifiedtrips/donotdisturb", "POST", null, null, params, false, null);
    }

    /**
     * A refusal comes as data holding the error "status" and "message"; it is thrown as a
     * BaseException with that code.
     */
    private void read(JSONObject data) throws BaseException {
        // Any "status" key counts as a refusal, whatever its value, and nothing is stored.
        if (data.has("status")) {
            throw new BaseException(data.optInt("status"), WebService.optString(data, "message"), data);
        }
        // A missing flag becomes false, so an answer without "nights" turns nights off.
        mCustom = data.optBoolean("custom", false);
        mWeekends = data.optBoolean("weekends", false);
        mNights = data.optBoolean("nights", false);
        // Without a "night_schedule" in the answer, the earlier or default night schedule stays.
        JSONObject night = data.optJSONObject("night_schedule");
        if (night != null) {
            mNightSchedule = new DoNotDisturbSchedule(night);
        }
        // The list is built aside and assigned after the loop. A missing "schedules" array leaves
        // it empty.
        List<DoNotDisturbSchedule> schedules = new ArrayList<>();
        JSONArray array = data.optJSONArray("schedules");
        for (int i = 0; array != null && i < array.length(); i++) {
            schedules.add(new DoNotDisturbSchedule(array.optJSONObject(i)));
        }
        mCustomSchedules = schedules;
    }

    /**
     * Whether do not disturb is in force right now, by the device clock.
     */
    public boolean isOn() {
        // Uses the device's default time zone.
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one gives the 0–6
        // numbering the schedules use, so Saturday 7 becomes 6.
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        // For example, 23:15 gives 23 × 60 + 15 = 1395.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // In custom mode, any one covering schedule turns quiet time on. An empty list never does.
        if (mCustom) {
            for (DoNotDisturbSchedule schedule : mCustomSchedules) {
                if (schedule.covers(day, minutes)) {
                    return true;
                }
            }
            return false;
        }
        // Weekends cover all of day 0 and day 6. For example, Saturday at 01:00 (day 6, minute 60)
        // with the default nights of 1320–300: day 6 with minute ≥ 1320 is false, but day (6 + 6)
        // % 7 = 5 is in the list and 60 < 300, so the result is true.
        return (mWeekends && (day == 0 || day == 6)) || (mNights && mNightSchedule.covers(day, minutes));
    }

    public boolean isCustom() {
        return mCustom;
    }

    public void setCustom(boolean custom) {
        mCustom = custom;
    }

    public boolean isWeekends() {
        return mWeekends;
    }

    public void setWeekends(boolean weekends) {
        mWeekends = weekends;
    }

    public boolean isNights() {
        return mNights;
    }

    public void setNights(boolean nights) {
        mNights = nights;
    }

    /**
     * Returns the object held here, so edits made to it are sent by the next save.
     */
    public DoNotDisturbSchedule getNightSchedule() {
        return mNightSchedule;
    }

    public List<DoNotDisturbSchedule> getCustomSchedules() {
        return mCustomSchedules;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * Meaningful after a save's callback has reported a failure.
     */
    public int getSaveDoNotDisturbErrorCode() {
        return mSaveDoNotDisturbErrorCode;
    }
}
