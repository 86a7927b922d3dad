/*
 * Holds one subgroup as a name and an id, built empty, from given values, as a copy of another, or
 * from a JSON object. Organization builds the member's selected subgroup straight from the
 * profile's id and name, not from its subgroup list.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A subgroup (department, campus ...) of an organization.
 */
public class OrganizationSubgroup implements Serializable {

    private String mName = "";
    private int mSubgroupId;

    public OrganizationSubgroup() {
    }

    public OrganizationSubgroup(String name, int subgroupId) {
        mName = name;
        mSubgroupId = subgroupId;
    }

    public OrganizationSubgroup(OrganizationSubgroup other) {
        // A null source throws a NullPointerException.
        this(other.getName(), other.getSubgroupId());
    }

    /**
     * Reads "id" and "name".
     */
    public OrganizationSubgroup(JSONObject jsonObject) {
        // A missing "id" gives 0.
        this(WebService.optString(jsonObject, "name"), jsonObject.optInt("id", 0));
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getSubgroupId() {
        return mSubgroupId;
    }

    public void setSubgroupId(int subgroupId) {
        mSubgroupId = subgroupId;
    }
}
