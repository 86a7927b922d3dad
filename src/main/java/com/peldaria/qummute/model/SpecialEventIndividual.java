package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A member taking part in a special event on their own, under the nickname they chose.
 */
public class SpecialEventIndividual implements Serializable {
    private final int mIndividualId;
    private final String mName;

    public SpecialEventIndividual(JSONObject o) {
        mIndividualId = o.optInt("id", -1);
        mName = WebService.optString(o, "name");
    }

    public int getIndividualId() {
        return mIndividualId;
    }

    public String getName() {
        return mName;
    }
}
