/*
 * Holds one vehicle, either read from the server or filled in by the member before it is added. It
 * turns the editable fields into the form used to add it. The id and primary flag are set later by
 * Vehicles.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One of the member's vehicles. The default vehicle is the one the server assumes when the
 * member has added none.
 */
public class Vehicle {
    /**
     * Stays 0 until the server assigns an id; Vehicles sets it after a successful add.
     */
    private int mVehicleId;
    private int mEpaId;
    /**
     * The text fields start empty, so a vehicle built with the no-argument constructor puts no
     * null values into parameters() unless a setter stores one.
     */
    private String mName = "";
    private String mMake = "";
    private String mModel = "";
    private String mColor = "";
    private int mYear;
    private float mMPG;
    /**
     * Set from the server, and by Vehicles after makePrimary. parameters() does not send it.
     */
    private boolean mPrimary;
    private boolean mDefaultVehicle;

    public Vehicle() {
    }

    public Vehicle(JSONObject jsonObject) {
        mVehicleId = jsonObject.optInt("id", 0);
        mEpaId = jsonObject.optInt("epa_id", 0);
        mName = WebService.optString(jsonObject, "name");
        mMake = WebService.optString(jsonObject, "make");
        mModel = WebService.optString(jsonObject, "model");
        mColor = WebService.optString(jsonObject, "color");
        mYear = jsonObject.optInt("year", 0);
        mMPG = (float) jsonObject.optDouble("mpg", 0);
        mPrimary = jsonObject.optBoolean("primary", false);
        mDefaultVehicle = jsonObject.optBoolean("default", false);
    }

    /**
     * The form fields the server takes for a new vehicle.
     */
    Map<String, String> parameters() {
        Map<String, String> params = new HashMap<>();
        params.put("name", mName);
        params.put("make", mMake);
        params.put("model", mModel);
        params.put("color", mColor);
        params.put("year", String.valueOf(mYear));
        params.put("mpg", String.valueOf(mMPG));
        params.put("epa_id", String.valueOf(mEpaId));
        return params;
    }

    public int getVehicleId() {
        return mVehicleId;
    }

    /**
     * Package-private; Vehicles calls it once the server has answered an add.
     */
    void setVehicleId(int vehicleId) {
        mVehicleId = vehicleId;
    }

    public int getEpaId() {
        return mEpaId;
    }

    public void setEpaId(int epaId) {
        mEpaId = epaId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setMake(String make) {
        mMake = make;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public void setMPG(float mpg) {
        mMPG = mpg;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    void setPrimary(boolean primary) {
        mPrimary = primary;
    }

    public boolean isDefaultVehicle() {
        return mDefaultVehicle;
    }
}
