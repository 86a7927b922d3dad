package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The US states and DC by postal abbreviation, the form addresses store, in alphabetical order of
 * their names.
 */
public class States {

    private static States sStates;

    private static final String[][] STATES = {
            {"AL", "Alabama"}, {"AK", "Alaska"}, {"AZ", "Arizona"}, {"AR", "Arkansas"},
            {"CA", "California"}, {"CO", "Colorado"}, {"CT", "Connecticut"}, {"DE", "Delaware"},
            {"DC", "District of Columbia"}, {"FL", "Florida"}, {"GA", "Georgia"}, {"HI", "Hawaii"},
            {"ID", "Idaho"}, {"IL", "Illinois"}, {"IN", "Indiana"}, {"IA", "Iowa"},
            {"KS", "Kansas"}, {"KY", "Kentucky"}, {"LA", "Louisiana"}, {"ME", "Maine"},
            {"MD", "Maryland"}, {"MA", "Massachusetts"}, {"MI", "Michigan"}, {"MN", "Minnesota"},
            {"MS", "Mississippi"}, {"MO", "Missouri"}, {"MT", "Montana"}, {"NE", "Nebraska"},
            {"NV", "Nevada"}, {"NH", "New Hampshire"}, {"NJ", "New Jersey"}, {"NM", "New Mexico"},
            {"NY", "New York"}, {"NC", "North Carolina"}, {"ND", "North Dakota"}, {"OH", "Ohio"},
            {"OK", "Oklahoma"}, {"OR", "Oregon"}, {"PA", "Pennsylvania"}, {"RI", "Rhode Island"},
            {"SC", "South Carolina"}, {"SD", "South Dakota"}, {"TN", "Tennessee"}, {"TX", "Texas"},
            {"UT", "Utah"}, {"VT", "Vermont"}, {"VA", "Virginia"}, {"WA", "Washington"},
            {"WV", "West Virginia"}, {"WI", "Wisconsin"}, {"WY", "Wyoming"}
    };

    private final List<String> mStates;

    public static States get() {
        if (sStates == null) {
            sStates = new States();
        }

        return sStates;
    }

    private States() {
        mStates = new ArrayList<String>();
        for (String[] state : STATES) {
            mStates.add(state[0]);
        }
    }

    public List<String> getStates() {
        return mStates;
    }

    /**
     * Index of an abbreviation (any case) in getStates, or -1.
     */
    public int positionForState(String state) {
        for (int i = 0; i < mStates.size(); i++) {
            if (mStates.get(i).equalsIgnoreCase(state)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The abbreviation of a state's name, such as a geocoder's admin area; an abbreviation is
     * returned as it is, and an unknown or null name gives null.
     */
    public String abbreviationForState(String state) {
        if (state != null) {
            for (String[] entry : STATES) {
                if (entry[1].equalsIgnoreCase(state.trim()) || entry[0].equalsIgnoreCase(state.trim())) {
                    return entry[0];
                }
            }
        }

        return null;
    }
}
