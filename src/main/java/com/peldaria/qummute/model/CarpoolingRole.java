/*
 * An immutable pair of display label and numeric role value, both fixed by the constructor.
 */
package com.peldaria.qummute.model;

/**
 * A carpooling role choice: 1 driver, 2 passenger, 3 both.
 */
public class CarpoolingRole {
    private final String mName;
    private final int mValue;

    public CarpoolingRole(String name, int value) {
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
