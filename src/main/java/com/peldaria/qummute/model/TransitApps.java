package com.peldaria.qummute.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The transit apps known for the current transit search. The transit routes answer carries them
 * ("transit_apps"), and Matches keeps them here when it parses that answer.
 */
public class TransitApps {
    private static final TransitApps sTransitApps = new TransitApps();

    private final List<TransitApp> mTransitApps = new ArrayList<>();

    public static TransitApps get() {
        return sTransitApps;
    }

    private TransitApps() {
    }

    /** Replaces the apps with those of the array; a null array empties the list. */
    void saveTransitAppsFromJSONArray(JSONArray transitApps) {
        mTransitApps.clear();
        if (transitApps != null) {
            for (int i = 0; i < transitApps.length(); i++) {
                if (transitApps.optJSONObject(i) != null) {
                    mTransitApps.add(new TransitApp(transitApps.optJSONObject(i)));
                }
            }
        }
    }

    public List<TransitApp> getTransitApps() {
        return mTransitApps;
    }
}
