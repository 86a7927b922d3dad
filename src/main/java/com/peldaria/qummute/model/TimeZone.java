package com.peldaria.qummute.model;

/**
 * One of the time zones the server numbers (1 Eastern ... 8 Hawaii), with the zone that gives
 * its offsets.
 */
public class TimeZone {

    private final int mTimeZoneId;
    private final String mZoneId;

    TimeZone(int timeZoneId, String zoneId) {
        mTimeZoneId = timeZoneId;
        mZoneId = zoneId;
    }

    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    /**
     * The zone's tz database id, such as "America/New_York".
     */
    public String getZoneId() {
        return mZoneId;
    }

    java.util.TimeZone getZone() {
        return java.util.TimeZone.getTimeZone(mZoneId);
    }
}
