package com.peldaria.qummute.model;

/**
 * A baseline commute mode choice: the trip mode id and its label.
 */
public class BaselineCommuteMode {
    private final String mName;
    private final int mValue;

    public BaselineCommuteMode(String name, int value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }
}
