package com.peldaria.qummute.model;

import java.util.Date;
import java.util.List;

/**
 * One day of the trip calendar: its date, the holiday and day off on it, if any, and its trips
 * (null when it has none).
 */
public class CalendarDay {
    private Date mDate;
    private Holiday mHoliday;
    private DayOff mDayOff;
    private List<TripListing> mTrips;

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Holiday getHoliday() {
        return mHoliday;
    }

    public void setHoliday(Holiday holiday) {
        mHoliday = holiday;
    }

    public DayOff getDayOff() {
        return mDayOff;
    }

    public void setDayOff(DayOff dayOff) {
        mDayOff = dayOff;
    }

    public List<TripListing> getTrips() {
        return mTrips;
    }

    public void setTrips(List<TripListing> trips) {
        mTrips = trips;
    }
}
