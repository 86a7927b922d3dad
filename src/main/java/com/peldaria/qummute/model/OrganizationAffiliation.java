/*
 * Holds one affiliation as a name and an id, built empty, from given values, as a copy of another,
 * or from a JSON object. Organization keeps lists of these and finds the member's selected
 * affiliation by comparing ids.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * How a member is affiliated with an organization (employee, student ...), as the organization defines it.
 */
public class OrganizationAffiliation implements Serializable {

    private String mName = "";
    private int mAffiliationId;

    public OrganizationAffiliation() {
    }

    public OrganizationAffiliation(String name, int affiliationId) {
        mName = name;
        mAffiliationId = affiliationId;
    }

    public OrganizationAffiliation(OrganizationAffiliation other) {
        // Copies both values, so editing the copy leaves the source unchanged; a null source
        // throws a NullPointerException.
        this(other.getName(), other.getAffiliationId());
    }

    /**
     * Reads "id" and "name".
     */
    public OrganizationAffiliation(JSONObject jsonObject) {
        // A missing "id" gives 0.
        this(WebService.optString(jsonObject, "name"), jsonObject.optInt("id", 0));
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getAffiliationId() {
        return mAffiliationId;
    }

    public void setAffiliationId(int affiliationId) {
        mAffiliationId = affiliationId;
    }
}
