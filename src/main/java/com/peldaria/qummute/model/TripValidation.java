package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * For one travel mode, the trip length in miles above which recording a trip asks for
 * confirmation.
 */
public class TripValidation {

    private final int mMode;
    private final double mWarnMiles;

    public TripValidation(JSONObject jsonObject) {
        mMode = jsonObject.optInt("mode", 0);
        mWarnMiles = jsonObject.optDouble("warnMiles", 0);
    }

    public int getMode() {
        return mMode;
    }

    public double getWarnMiles() {
        return mWarnMiles;
    }
}
