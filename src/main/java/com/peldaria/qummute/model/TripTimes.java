/*
 * Builds the 96 time-of-day choices, one every 15 minutes from minute 0 to 1425, each labelled in
 * the device's clock format.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The times of day a trip can be recorded at: every 15 minutes from midnight, named in the
 * device's 12 or 24 hour format.
 */
public class TripTimes {

    private static final int STEP_MINUTES = 15;

    public static List<TripTime> tripTimes(Context context) {
        boolean twentyFourHour = DateFormat.is24HourFormat(context);
        List<TripTime> times = new ArrayList<>();
        // The loop stops before 1440, so the last choice is 23:45, or 11:45 PM.
        for (int minutes = 0; minutes < 24 * 60; minutes += STEP_MINUTES) {
            int hour = minutes / 60;
            int minute = minutes % 60;
            String name;
            if (twentyFourHour) {
                name = String.format(java.util.Locale.getDefault(), "%02d:%02d", hour, minute);
            } else {
                // Hours 0 and 12 show as 12. For example, minute 0 gives "12:00 AM", and 780 (hour
                // 13) gives "1:00 PM".
                int hour12 = hour % 12 == 0 ? 12 : hour % 12;
                name = String.format(java.util.Locale.getDefault(), "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
            }
            times.add(new TripTime(minutes, name));
        }
        return times;
    }
}
