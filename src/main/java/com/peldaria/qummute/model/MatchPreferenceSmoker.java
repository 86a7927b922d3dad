package com.peldaria.qummute.model;

/**
 * A smoking preference of a carpool match: its display name and the value the server stores.
 */
public class MatchPreferenceSmoker {

    private final String mName;
    private final int mValue;

    public MatchPreferenceSmoker(String name, int value) {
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
