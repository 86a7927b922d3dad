package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * A stop of a vanpool's route: a place with its number along the route and a note on where to
 * wait.
 */
public class VanpoolStop extends Location {
    private final int mNumber;
    private final String mDetails;

    public VanpoolStop(JSONObject jsonObject) {
        super(jsonObject);
        mNumber = jsonObject.optInt("number", 0);
        mDetails = WebService.optString(jsonObject, "details");
    }

    public int getNumber() {
        return mNumber;
    }

    public String getDetails() {
        return mDetails;
    }
}
