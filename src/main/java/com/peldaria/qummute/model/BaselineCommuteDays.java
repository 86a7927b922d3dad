package com.peldaria.qummute.model;

/**
 * A baseline commute days choice: how many days a week the member commutes.
 */
public class BaselineCommuteDays {
    private final String mName;
    private final int mValue;

    public BaselineCommuteDays(String name, int value) {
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
