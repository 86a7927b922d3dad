package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide list of the per-mode long trip warnings. It is filled from the "validations" array
 * of the record trip info (User.fetchRecordTripInfo).
 */
public class TripValidations {

    private static TripValidations sTripValidations;

    private List<TripValidation> mValidations = new ArrayList<>();

    public static TripValidations get() {
        if (sTripValidations == null)
            sTripValidations = new TripValidations();
        return sTripValidations;
    }

    private TripValidations() {
    }

    /**
     * Replaces the list; entries that are not objects are skipped. A null array empties it.
     */
    public void saveValidationsFromJSONArray(JSONArray array) {
        List<TripValidation> validations = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null)
                    validations.add(new TripValidation(object));
            }
        }
        mValidations = validations;
    }

    public List<TripValidation> getValidations() {
        return mValidations;
    }

    /**
     * Callers warn when a trip is longer than this; a mode without an entry has no limit.
     */
    public double warnDistanceInMilesForMode(int mode) {
        for (TripValidation validation : mValidations) {
            if (validation.getMode() == mode)
                return validation.getWarnMiles();
        }
        return Double.MAX_VALUE;
    }
}
