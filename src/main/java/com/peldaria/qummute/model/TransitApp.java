package com.peldaria.qummute.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A transit app that sells or plans rides of some agencies: the agencies are named by regular
 * expressions, one list for Google routes and one for OTP routes, and the app serves the listed
 * states. The deep link is a template whose {originLatitude}, {originLongitude},
 * {destinationLatitude} and {destinationLongitude} are filled in.
 */
public class TransitApp implements Serializable {
    private String mName;
    private final List<String> mGoogleAgencyRegex = new ArrayList<>();
    private final List<String> mOTPAgencyRegex = new ArrayList<>();
    private final List<String> mStates = new ArrayList<>();
    private String mDeepLinkURL;

    public TransitApp(JSONObject jsonObject) {
        mName = WebService.optString(jsonObject, "name");
        mDeepLinkURL = WebService.optString(jsonObject, "deep_link");
        addStrings(jsonObject.optJSONArray("google_agency_regex"), mGoogleAgencyRegex);
        addStrings(jsonObject.optJSONArray("otp_agency_regex"), mOTPAgencyRegex);
        addStrings(jsonObject.optJSONArray("states"), mStates);
    }

    private static void addStrings(JSONArray array, List<String> list) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
    }

    /** True when the origin's or the destination's state is one the app serves. */
    public boolean originOrDestinationInState(Location origin, Location destination) {
        for (Location location : new Location[]{origin, destination}) {
            if (location != null && location.getAddress() != null) {
                for (String state : mStates) {
                    if (state.equalsIgnoreCase(location.getAddress().getState())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<String> googleNamesForRoute(Route route) {
        return namesForRoute(route, mGoogleAgencyRegex);
    }

    public List<String> otpNamesForRoute(Route route) {
        return namesForRoute(route, mOTPAgencyRegex);
    }

    /** The line names (or agency names for lines without one) of the route's transit steps the app covers, once each. */
    private static List<String> namesForRoute(Route route, List<String> agencyRegex) {
        List<String> names = new ArrayList<>();
        for (Step step : route.getSteps()) {
            if (step.getMode() == 4 || step.getMode() == 5) {
                for (String regex : agencyRegex) {
                    if (step.matchesTransitAgencyName(regex)) {
                        String name = step.getTransitLineName().isEmpty() ? step.getTransitLineAgencyName() : step.getTransitLineName();
                        if (!names.contains(name)) {
                            names.add(name);
                        }
                        break;
                    }
                }
            }
        }
        return names;
    }

    /** Null when the app has no deep link. */
    public String deepLinkURL(Location origin, Location destination) {
        if (mDeepLinkURL == null || mDeepLinkURL.isEmpty()) {
            return null;
        }
        return mDeepLinkURL.replace("{originLatitude}", String.valueOf(origin.getLatitude()))
                .replace("{originLongitude}", String.valueOf(origin.getLongitude()))
                .replace("{destinationLatitude}", String.valueOf(destination.getLatitude()))
                .replace("{destinationLongitude}", String.valueOf(destination.getLongitude()));
    }

    public String getName() {
        return mName;
    }

    public List<String> getGoogleAgencyRegex() {
        return mGoogleAgencyRegex;
    }

    public List<String> getOTPAgencyRegex() {
        return mOTPAgencyRegex;
    }
}
