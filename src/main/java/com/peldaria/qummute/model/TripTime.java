package com.peldaria.qummute.model;

/**
 * A time of day offered by the trip time pickers: minutes after midnight and its display name.
 */
public class TripTime {

    private final int mTime;
    private final String mName;

    public TripTime(int time, String name) {
        mTime = time;
        mName = name;
    }

    public int getTime() {
        return mTime;
    }

    public String getName() {
        return mName;
    }
}
