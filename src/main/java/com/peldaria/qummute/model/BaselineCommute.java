/*
 * Builds, per instance, two fixed choice lists for the baseline commute: nine trip modes, each a
 * label with a fixed id, and day counts from 1 to 7. Labels come from the context's string
 * resources, so they follow the device language while the ids stay the same. The getters hand back
 * the lists themselves.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices for the baseline commute, how the member commuted before: the trip modes, with
 * the ids the dashboard uses, and one to seven days a week.
 */
public class BaselineCommute {
    private final List<BaselineCommuteMode> mModes = new ArrayList<>();
    private final List<BaselineCommuteDays> mDays = new ArrayList<>();

    /**
     * List order is the order of these calls, and the ids are not sorted, so a saved id must be
     * matched with getValue rather than used as an index.
     */
    public BaselineCommute(Context context) {
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_drive_alone), 16));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_carpool), 6));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_vanpool), 18));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_bus), 8));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_train), 7));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_bike), 13));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_walk), 20));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_telework), 15));
        mModes.add(new BaselineCommuteMode(context.getString(R.string.activity_add_trip_other), 14));
        // Each day choice's name is its count as text, so the choice for 3 days is named "3" with
        // value 3.
        for (int days = 1; days <= 7; days++) {
            mDays.add(new BaselineCommuteDays(String.valueOf(days), days));
        }
    }

    /**
     * Returns this instance's own list, so a caller that changes it changes what later callers
     * see.
     */
    public List<BaselineCommuteMode> getModes() {
        return mModes;
    }

    public List<BaselineCommuteDays> getDays() {
        return mDays;
    }
}
