package com.peldaria.qummute.model;

/**
 * A gender choice of the profile and rides forms: its display name and the value the server stores.
 */
public class Gender {

    private final String mName;
    private final int mValue;

    public Gender(String name, int value) {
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
