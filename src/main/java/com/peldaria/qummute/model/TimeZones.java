package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fixed list of the US time zones the server numbers. Brands use 1 (Eastern), 3 (Central) and
 * 6 (Pacific).
 */
public class TimeZones {

    private static TimeZones sTimeZones;

    private final List<TimeZone> mTimeZones;

    public static TimeZones get() {
        if (sTimeZones == null) {
            sTimeZones = new TimeZones();
        }

        return sTimeZones;
    }

    private TimeZones() {
        mTimeZones = new ArrayList<TimeZone>();
        mTimeZones.add(new TimeZone(1, "America/New_York"));
        mTimeZones.add(new TimeZone(2, "America/Indiana/Indianapolis"));
        mTimeZones.add(new TimeZone(3, "America/Chicago"));
        mTimeZones.add(new TimeZone(4, "America/Denver"));
        mTimeZones.add(new TimeZone(5, "America/Phoenix"));
        mTimeZones.add(new TimeZone(6, "America/Los_Angeles"));
        mTimeZones.add(new TimeZone(7, "America/Anchorage"));
        mTimeZones.add(new TimeZone(8, "Pacific/Honolulu"));
    }

    /**
     * An unknown id gives Eastern, the zone of id 1.
     */
    public TimeZone timeZoneWithId(int timeZoneId) {
        for (TimeZone timeZone : mTimeZones) {
            if (timeZone.getTimeZoneId() == timeZoneId) {
                return timeZone;
            }
        }

        return mTimeZones.get(0);
    }

    /**
     * Hours that the zone is ahead of the device's zone at that date, daylight saving included;
     * negative when it is behind.
     */
    public int offsetInHoursForDate(Date date, int timeZoneId) {
        long time = date.getTime();
        int offset = timeZoneWithId(timeZoneId).getZone().getOffset(time) - java.util.TimeZone.getDefault().getOffset(time);

        return offset / 3600000;
    }

    /**
     * The date moved so that the device shows the wall clock time of the brand's zone.
     */
    public Date brandDate(Date date) {
        // Branding exists from the launch screen on, so no context is needed here.
        int hours = offsetInHoursForDate(date, Branding.get(null).getTimeZoneId());

        return new Date(date.getTime() + hours * 3600000L);
    }
}
