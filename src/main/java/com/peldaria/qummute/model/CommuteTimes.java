package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * The commute times offered for leaving and returning: every half hour of the day.
 */
public class CommuteTimes {
    private static final int STEP_MINUTES = 30;

    public static List<CommuteTime> commuteTimes(Context context) {
        List<CommuteTime> times = new ArrayList<>();
        for (int minutes = 0; minutes < 24 * 60; minutes += STEP_MINUTES) {
            times.add(new CommuteTime(Format.get().timeFromMinutes(minutes), minutes));
        }
        return times;
    }

    /**
     * The name of the commute time at these minutes; a time off the half-hour steps reads the
     * same way.
     */
    public static String nameForCommuteTime(Context context, int minutes) {
        return Format.get().timeFromMinutes(minutes);
    }
}
