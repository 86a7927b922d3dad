package com.peldaria.qummute.model;

/**
 * A commute time choice: minutes after midnight and the time it reads as.
 */
public class CommuteTime {
    private final String mName;
    private final int mTime;

    public CommuteTime(String name, int time) {
        mName = name;
        mTime = time;
    }

    public String getName() {
        return mName;
    }

    public int getTime() {
        return mTime;
    }
}
