package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One way a special event's races are ranked: a metric (such as miles) or a kind of participant
 * (organizations, teams, individuals), given by its type number.
 */
public class SpecialEventRaceCriterion implements Serializable {
    private final int mType;
    private final String mName;

    public SpecialEventRaceCriterion(JSONObject o) {
        mType = o.optInt("type", -1);
        mName = WebService.optString(o, "name");
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }
}
