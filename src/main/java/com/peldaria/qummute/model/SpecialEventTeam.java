/*
 * Reads a special event team's id and name from one JSON object; both stay fixed, and a missing id
 * is stored as -1.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A team taking part in a special event.
 */
public class SpecialEventTeam implements Serializable {
    private final int mTeamId;
    private final String mName;

    public SpecialEventTeam(JSONObject o) {
        mTeamId = o.optInt("id", -1);
        mName = WebService.optString(o, "name");
    }

    public int getTeamId() {
        return mTeamId;
    }

    public String getName() {
        return mName;
    }
}
