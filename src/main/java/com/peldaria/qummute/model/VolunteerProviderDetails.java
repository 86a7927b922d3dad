/*
 * Holds a provider's enhanced attributes as booleans: the trip types it serves, the rider groups
 * it takes, whether it charges fees, and the accessibility options it supports. The parse method
 * reads them from three nested JSON objects plus a top-level fees flag, and VolunteerProvider
 * calls it only when branding has provider filtering turned on. The power wheelchair, standard
 * wheelchair and mobility device getters share their names with VolunteerProviderCriteria, while
 * service animal and travel aide are singular here and plural there.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

public class VolunteerProviderDetails {
    /**
     * Keys for the enhanced JSON; trip_types, rider_types and accessibility_options name nested
     * objects, while has_fees sits directly in the enhanced object.
     */
    final static String KEY_TRIP_TYPES = "trip_types";
    final static String KEY_GENERAL = "general";
    final static String KEY_MEDICAL = "medical";
    final static String KEY_RIDER_TYPES = "rider_types";
    final static String KEY_OLDER_ADULTS = "older_adults";
    final static String KEY_WITH_DISABILITIES = "with_disabilities";
    final static String KEY_VETERANS = "veterans";
    final static String KEY_YOUTH = "youth";
    final static String KEY_HAS_FEES = "has_fees";
    final static String KEY_ACCESSIBILITY_OPTIONS = "accessibility_options";
    final static String KEY_POWER_WHEELCHAIR = "power_wheelchair";
    final static String KEY_STANDARD_WHEELCHAIR = "standard_wheelchair";
    final static String KEY_MOBILITY_DEVICE = "mobility_device";
    final static String KEY_SERVICE_ANIMALS = "service_animals";
    final static String KEY_TRAVEL_AIDES = "travel_aides";
    /**
     * All flags start false and stay false until a parse finds the matching key.
     */
    private boolean mGeneralTrips;
    private boolean mMedicalTrips;
    private boolean mOlderAdults;
    private boolean mWithDisabilities;
    private boolean mVeterans;
    private boolean mYouth;
    private boolean mHasFees;
    private boolean mPowerWheelchair;
    private boolean mStandardWheelchair;
    private boolean mMobilityDevice;
    private boolean mServiceAnimal;
    private boolean mTravelAide;

    /**
     * A null argument changes nothing. Each nested object is handled on its own: if it is missing
     * or not an object, its fields keep their earlier values, but when it is present every key in
     * it is read, and a key absent from it sets its field to false.
     */
    public void saveVolunteerProviderDetailsFromJSONObject(final JSONObject enhancedAttrs) {
        if(enhancedAttrs != null) {
            JSONObject tripTypes = enhancedAttrs.optJSONObject(KEY_TRIP_TYPES);
            if(tripTypes != null) {
                mGeneralTrips = tripTypes.optBoolean(KEY_GENERAL, false);
                mMedicalTrips = tripTypes.optBoolean(KEY_MEDICAL, false);
            }

            // Holds the rider_types object despite its name.
            JSONObject rightTypes = enhancedAttrs.optJSONObject(KEY_RIDER_TYPES);
            if(rightTypes != null) {
                mOlderAdults = rightTypes.optBoolean(KEY_OLDER_ADULTS, false);
                mWithDisabilities = rightTypes.optBoolean(KEY_WITH_DISABILITIES, false);
                mVeterans = rightTypes.optBoolean(KEY_VETERANS, false);
                mYouth = rightTypes.optBoolean(KEY_YOUTH, false);
            }

            // Read at the top level, so unlike the grouped flags it is reset to false on every
            // parse that lacks has_fees. For example, {"trip_types":{"general":true}} sets general
            // to true, medical to false and hasFees to false, and leaves the rider and
            // accessibility flags alone.
            mHasFees = enhancedAttrs.optBoolean(KEY_HAS_FEES, false);

            JSONObject accessibilityOptions = enhancedAttrs.optJSONObject(KEY_ACCESSIBILITY_OPTIONS);
            if(accessibilityOptions != null) {
                mPowerWheelchair = accessibilityOptions.optBoolean(KEY_POWER_WHEELCHAIR, false);
                mStandardWheelchair = accessibilityOptions.optBoolean(KEY_STANDARD_WHEELCHAIR, false);
                mMobilityDevice = accessibilityOptions.optBoolean(KEY_MOBILITY_DEVICE, false);
                // The JSON key is service_animals but the field and its getter are singular;
                // travel_aides below is handled the same way.
                mServiceAnimal = accessibilityOptions.optBoolean(KEY_SERVICE_ANIMALS, false);
                mTravelAide = accessibilityOptions.optBoolean(KEY_TRAVEL_AIDES, false);
            }
        }
    }

    public boolean isGeneralTrips() {
        return mGeneralTrips;
    }

    public void setGeneralTrips(boolean generalTrips) {
        this.mGeneralTrips = generalTrips;
    }

    public boolean isMedicalTrips() {
        return mMedicalTrips;
    }

    public void setMedicalTrips(boolean medicalTrips) {
        this.mMedicalTrips = medicalTrips;
    }

    public boolean isOlderAdults() {
        return mOlderAdults;
    }

    public void setOlderAdults(boolean olderAdults) {
        this.mOlderAdults = olderAdults;
    }

    public boolean isWithDisabilities() {
        return mWithDisabilities;
    }

    public void setWithDisabilities(boolean withDisabilities) {
        this.mWithDisabilities = withDisabilities;
    }

    public boolean isVeterans() {
        return mVeterans;
    }

    public void setVeterans(boolean veterans) {
        this.mVeterans = veterans;
    }

    public boolean isYouth() {
        return mYouth;
    }

    public void setYouth(boolean youth) {
        this.mYouth = youth;
    }

    public boolean isHasFees() {
        return mHasFees;
    }

    public void setHasFees(boolean hasFees) {
        this.mHasFees = hasFees;
    }

    public boolean isPowerWheelchair() {
        return mPowerWheelchair;
    }

    public void setPowerWheelchair(boolean powerWheelchair) {
        this.mPowerWheelchair = powerWheelchair;
    }

    public boolean isStandardWheelchair() {
        return mStandardWheelchair;
    }

    public void setStandardWheelchair(boolean standardWheelchair) {
        this.mStandardWheelchair = standardWheelchair;
    }

    public boolean isMobilityDevice() {
        return mMobilityDevice;
    }

    public void setMobilityDevice(boolean mobilityDevice) {
        this.mMobilityDevice = mobilityDevice;
    }

    public boolean isServiceAnimal() {
        return mServiceAnimal;
    }

    public void setServiceAnimal(boolean serviceAnimal) {
        this.mServiceAnimal = serviceAnimal;
    }

    public boolean isTravelAide() {
        return mTravelAide;
    }

    public void setTravelAide(boolean travelAide) {
        this.mTravelAide = travelAide;
    }
}
