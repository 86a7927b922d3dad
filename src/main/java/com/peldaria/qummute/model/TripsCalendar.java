/*
 * Holds one shared trip calendar for a date range, built on Trips: it reuses the inherited trip
 * list, flags and delete, and adds holidays and days off. fetchTripsFromDateToDate asks
 * /member/trips/calendar for the range, builds all three lists from one answer, sorts each by date
 * and announces the outcome on the default EventBus. The four holiday and day-off edits send a
 * POST and post a message but change no list, so a screen must fetch again to see the result;
 * refreshTrips repeats the stored range for that. Only the fetch is guarded against overlap,
 * through the inherited mGettingTrips.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide trip calendar: the trips, holidays and days off between two dates, each list
 * oldest first, and the changes the member makes to holidays and days off.
 */
public class TripsCalendar extends Trips {

    /**
     * Created on the first get and kept for the life of the process.
     */
    private static TripsCalendar sTripsCalendar;

    /**
     * Only entries with a date are kept, sorted oldest first; each successful fetch replaces the
     * list as a whole.
     */
    private List<Holiday> mHolidays = new ArrayList<>();
    private List<DayOff> mDaysOff = new ArrayList<>();
    /**
     * Range of the last accepted fetch. It is stored before the request, so refreshTrips repeats
     * it even when that fetch failed.
     */
    private Date mStartDate;
    private Date mEndDate;

    public static TripsCalendar get() {
        if (sTripsCalendar == null)
            sTripsCalendar = new TripsCalendar();
        return sTripsCalendar;
    }

    private TripsCalendar() {
    }

    /**
     * Ignored while a fetch is in flight. The dates are kept for refreshTrips. The outcome is
     * posted as GotTripsCalendarMessage or FailedToGetTripsCalendarMessage.
     */
    public void fetchTripsFromDateToDate(final Context context, Date startDate, Date endDate) {
        // A null date drops the call without posting any message, just as an in-flight fetch does.
        if (mGettingTrips || startDate == null || endDate == null)
            return;
        mStartDate = startDate;
        mEndDate = endDate;
        mGettingTrips = true;
        mErrorGettingTrips = null;
        final Context appContext = context.getApplicationContext();
        WebService webService = new WebService(appContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONObject dataObject = new JSONObject(data).getJSONObject("data");
                    saveTripsFromJSONArray(appContext, dataObject.optJSONArray("trips"));
                    // The calendar walks each list with a forward-only cursor, so all are kept
                    // oldest first (undated trips last).
                    Collections.sort(mTrips, (a, b) -> a.getDate() == null || b.getDate() == null
                            ? Boolean.compare(a.getDate() == null, b.getDate() == null) : a.getDate().compareTo(b.getDate()));
                    List<Holiday> holidays = new ArrayList<>();
                    JSONArray holidayArray = dataObject.optJSONArray("holidays");
                    for (int i = 0; holidayArray != null && i < holidayArray.length(); i++) {
                        // getJSONObject throws on an entry that is not an object, which fails the
                        // whole fetch. Entries with a null date are dropped so the sort below
                        // never compares null.
                        Holiday holiday = new Holiday(appContext, holidayArray.getJSONObject(i));
                        if (holiday.getDate() != null)
                            holidays.add(holiday);
                    }
                    Collections.sort(holidays, (a, b) -> a.getDate().compareTo(b.getDate()));
                    List<DayOff> daysOff = new ArrayList<>();
                    JSONArray dayOffArray = dataObject.optJSONArray("daysOff");
                    for (int i = 0; dayOffArray != null && i < dayOffArray.length(); i++) {
                        JSONObject dayOffObject = dayOffArray.getJSONObject(i);
                        // A missing or non-positive date skips the entry; for example, date 0 is
                        // dropped.
                        long date = dayOffObject.optLong("date", 0);
                        if (date > 0) {
                            DayOff dayOff = new DayOff(appContext, new Date(date));
                            String name = WebService.optString(dayOffObject, "name");
                            // Only a non-empty name is set on the DayOff.
                            if (!name.isEmpty())
                                dayOff.setName(name);
                            daysOff.add(dayOff);
                        }
                    }
                    Collections.sort(daysOff, (a, b) -> a.getDate().compareTo(b.getDate()));
                    // Holidays and days off are assigned together, after both have parsed.
                    mHolidays = holidays;
                    mDaysOff = daysOff;
                    mUpdatedDate = new Date();
                    // Cleared before posting, so a receiver that fetches again on the message is
                    // not turned away by the guard.
                    mGettingTrips = false;
                    EventBus.getDefault().post(new GotTripsCalendarMessage());
                } catch (Exception exception) {
                    failedToGetTrips(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToGetTrips(exception);
            }
        });
        Map<String, String> query = new HashMap<>();
        // The range is sent as epoch milliseconds in the query string.
        query.put("start", String.valueOf(startDate.getTime()));
        query.put("end", String.valueOf(endDate.getTime()));
        webService.callQummuteWebservice("/member/trips/calendar", "GET", null, query, null, false, null);
    }

    private void failedToGetTrips(Exception exception) {
        mErrorGettingTrips = exception;
        mGettingTrips = false;
        // Clearing the date marks the calendar as not current; mHolidays and mDaysOff are left
        // untouched.
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTripsCalendarMessage());
    }

    /**
     * Fetches the last requested dates again; does nothing before the first fetch.
     */
    public void refreshTrips(Context context) {
        // Before any fetch both stored dates are null, which the null check in the fetch turns
        // into a no-op.
        fetchTripsFromDateToDate(context, mStartDate, mEndDate);
    }

    /**
     * Adds pass deleteTrips as a Boolean, while removals pass null so that no delete_trips
     * parameter is sent.
     */
    public void addDayOff(Context context, Date date, boolean deleteTrips) {
        updateHolidayDayOff(context, "/member/calendar/daysoff/put", date, deleteTrips);
    }

    public void removeDayOff(Context context, Date date) {
        updateHolidayDayOff(context, "/member/calendar/daysoff/delete", date, null);
    }

    public void observeHoliday(Context context, Date date, boolean deleteTrips) {
        updateHolidayDayOff(context, "/member/calendar/holidays/put", date, deleteTrips);
    }

    public void removeHoliday(Context context, Date date) {
        updateHolidayDayOff(context, "/member/calendar/holidays/delete", date, null);
    }

    /**
     * Posts UpdatedHolidayDayOffMessage or FailedToUpdateHolidayDayOffMessage; the lists change
     * only with the next fetch.
     */
    private void updateHolidayDayOff(Context context, String path, Date date, Boolean deleteTrips) {
        // A null date fails at once with the failed message and sends no request.
        if (date == null) {
            EventBus.getDefault().post(new FailedToUpdateHolidayDayOffMessage());
            return;
        }
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                // The answer body is not read, so any completed download counts as success.
                EventBus.getDefault().post(new UpdatedHolidayDayOffMessage());
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new FailedToUpdateHolidayDayOffMessage());
            }
        });
        Map<String, String> parameters = new HashMap<>();
        parameters.put("date", String.valueOf(date.getTime()));
        // true sends delete_trips=1 and false sends 0; a null value leaves the parameter out.
        if (deleteTrips != null)
            parameters.put("delete_trips", deleteTrips ? "1" : "0");
        webService.callQummuteWebservice(path, "POST", null, null, parameters, false, null);
    }

    /**
     * Returns the live list, which a fetch replaces rather than edits, so a caller that holds it
     * keeps the old one after a refetch.
     */
    public List<Holiday> getHolidays() {
        return mHolidays;
    }

    public List<DayOff> getDaysOff() {
        return mDaysOff;
    }

    public static class GotTripsCalendarMessage {
    }

    public static class FailedToGetTripsCalendarMessage {
    }

    public static class UpdatedHolidayDayOffMessage {
    }

    public static class FailedToUpdateHolidayDayOffMessage {
    }
}
