package com.peldaria.qummute.model;

/**
 * A gender a carpool match may have: its display name and the value the server stores.
 */
public class MatchPreferenceGender {

    private final String mName;
    private final int mValue;

    public MatchPreferenceGender(String name, int value) {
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
