/*
 * Builds the lists of gender and smoking choices for match preferences and maps them to and from a
 * flat list position. Positions come in groups of three, one per smoking choice in list order, and
 * the group picks the gender entry by list index: 0–2 the unnamed entry, 3–5 male, 6–8 female,
 * 9–11 non-binary. The position methods read entries by index, while the value lookups scan the
 * lists for a matching value. positionForGenderAndSmokingOption inverts genderForPosition and
 * smokingOptionForPosition.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatchPreference {

    private final List<MatchPreferenceGender> mGenders;
    private final List<MatchPreferenceSmoker> mSmokingOptions;

    /**
     * Gender order is fixed: an unnamed entry with value 1, male 3, female 2, and non-binary 4
     * only when branding enables it, so list index and value differ for male and female. Smoking
     * choices are no 1, ok 2, yes 3, and all names are lowercased in the default locale.
     */
    public MatchPreference(Context context) {
        mGenders = new ArrayList<>();
        mGenders.add(new MatchPreferenceGender("", 1));
        mGenders.add(new MatchPreferenceGender(context.getString(R.string.male).toLowerCase(Locale.getDefault()), 3));
        mGenders.add(new MatchPreferenceGender(context.getString(R.string.female).toLowerCase(Locale.getDefault()), 2));
        if (Branding.get(context).isNonBinary()) {
            mGenders.add(new MatchPreferenceGender(context.getString(R.string.non_binary).toLowerCase(Locale.getDefault()), 4));
        }
        mSmokingOptions = new ArrayList<>();
        mSmokingOptions.add(new MatchPreferenceSmoker(context.getString(R.string.no).toLowerCase(Locale.getDefault()), 1));
        mSmokingOptions.add(new MatchPreferenceSmoker(context.getString(R.string.ok).toLowerCase(Locale.getDefault()), 2));
        mSmokingOptions.add(new MatchPreferenceSmoker(context.getString(R.string.yes).toLowerCase(Locale.getDefault()), 3));
    }

    /**
     * Positions 0–2 use only the smoking name, since the first gender entry has no name; the rest
     * join gender and smoking names with a space, so position 4 gives the male name, a space and
     * the ok name. Positions 9–11 read the fourth gender entry, which is added only when
     * non-binary is enabled. Any other position returns an empty string.
     */
    public String titleForPosition(int position) {
        String matchPreferenceTitle = "";
        switch (position) {
            case 0:
                matchPreferenceTitle = getSmokingOptions().get(0).getName();
                break;
            case 1:
                matchPreferenceTitle = getSmokingOptions().get(1).getName();
                break;
            case 2:
                matchPreferenceTitle = getSmokingOptions().get(2).getName();
                break;
            case 3:
                matchPreferenceTitle = getGenders().get(1).getName() + " " + getSmokingOptions().get(0).getName();
                break;
            case 4:
                matchPreferenceTitle = getGenders().get(1).getName() + " " + getSmokingOptions().get(1).getName();
                break;
            case 5:
                matchPreferenceTitle = getGenders().get(1).getName() + " " + getSmokingOptions().get(2).getName();
                break;
            case 6:
                matchPreferenceTitle = getGenders().get(2).getName() + " " + getSmokingOptions().get(0).getName();
                break;
            case 7:
                matchPreferenceTitle = getGenders().get(2).getName() + " " + getSmokingOptions().get(1).getName();
                break;
            case 8:
                matchPreferenceTitle = getGenders().get(2).getName() + " " + getSmokingOptions().get(2).getName();
                break;
            case 9:
                matchPreferenceTitle = getGenders().get(3).getName() + " " + getSmokingOptions().get(0).getName();
                break;
            case 10:
                matchPreferenceTitle = getGenders().get(3).getName() + " " + getSmokingOptions().get(1).getName();
                break;
            case 11:
                matchPreferenceTitle = getGenders().get(3).getName() + " " + getSmokingOptions().get(2).getName();
                break;
        }

        return matchPreferenceTitle;
    }

    /**
     * Returns the gender value, not the list index: positions 3–5 give 3 and positions 6–8 give 2.
     * Outside 0–11 the result is -1.
     */
    public int genderForPosition(int position) {
        int gender = -1;
        switch (position) {
            case 0:
            case 1:
            case 2:
                gender = getGenders().get(0).getValue();
                break;
            case 3:
            case 4:
            case 5:
                gender = getGenders().get(1).getValue();
                break;
            case 6:
            case 7:
            case 8:
                gender = getGenders().get(2).getValue();
                break;
            case 9:
            case 10:
            case 11:
                gender = getGenders().get(3).getValue();
                break;
        }
        return gender;
    }

    /**
     * The place within each group of three selects the smoking entry, so position 7 gives the
     * second entry with value 2. Outside 0–11 the result is -1.
     */
    public int smokingOptionForPosition(int position) {
        int smokerNo = -1;
        switch (position) {
            case 0:
            case 3:
            case 6:
            case 9:
                smokerNo = getSmokingOptions().get(0).getValue();
                break;
            case 1:
            case 4:
            case 7:
            case 10:
                smokerNo = getSmokingOptions().get(1).getValue();
                break;
            case 2:
            case 5:
            case 8:
            case 11:
                smokerNo = getSmokingOptions().get(2).getValue();
                break;
        }
        return smokerNo;
    }

    /**
     * Linear search by value; returns null when nothing matches, and value 1 returns the empty
     * name.
     */
    public String nameForGenderValue(int gender) {
        String genderName = null;

        for (MatchPreferenceGender matchPreferenceGender : mGenders) {
            if (matchPreferenceGender.getValue() == gender) {
                genderName = matchPreferenceGender.getName();
                break;
            }
        }

        return genderName;
    }

    /**
     * Returns null when no smoking entry has the value.
     */
    public String nameForSmokingValue(int smoker) {
        String smokerName = null;

        for (MatchPreferenceSmoker matchPreferenceSmoker : mSmokingOptions) {
            if (matchPreferenceSmoker.getValue() == smoker) {
                smokerName = matchPreferenceSmoker.getName();
                break;
            }
        }

        return smokerName;
    }

    /**
     * Unknown values fall back to the entry with value 1, so value 4 without non-binary enabled
     * returns the unnamed entry rather than null.
     */
    public MatchPreferenceGender genderForGenderValue(int genderValue) {
        MatchPreferenceGender matchPreferenceGender = null;

        for (MatchPreferenceGender gender : mGenders) {
            if (gender.getValue() == genderValue) {
                matchPreferenceGender = gender;
                break;
            }
        }

        if (matchPreferenceGender == null) {
            for (MatchPreferenceGender gender : mGenders) {
                if (gender.getValue() == 1) {
                    matchPreferenceGender = gender;
                    break;
                }
            }
        }

        return matchPreferenceGender;
    }

    /**
     * Unlike the gender lookup there is no fallback, so an unknown value returns null.
     */
    public MatchPreferenceSmoker smokingOptionForSmokerValue(int smoker) {
        MatchPreferenceSmoker matchPreferenceSmoker = null;

        for (MatchPreferenceSmoker preferenceSmoker : mSmokingOptions) {
            if (preferenceSmoker.getValue() == smoker) {
                matchPreferenceSmoker = preferenceSmoker;
                break;
            }
        }

        return matchPreferenceSmoker;
    }

    /**
     * Returns the live list; the position methods depend on its order.
     */
    public List<MatchPreferenceGender> getGenders() {
        return mGenders;
    }

    public List<MatchPreferenceSmoker> getSmokingOptions() {
        return mSmokingOptions;
    }

    /**
     * Maps values back to a position: gender 3 with smoking 2 gives 4, and genderForPosition(4)
     * and smokingOptionForPosition(4) return 3 and 2 again. An unknown gender or smoking value
     * reaches the final return of -1.
     */
    public int positionForGenderAndSmokingOption(int genderValue, int smokingOptionValue) {
        switch (genderValue) {
            case 1:
                switch (smokingOptionValue) {
                    case 1:
                        return 0;
                    case 2:
                        return 1;
                    case 3:
                        return 2;
                }
                break;
            // Value 2 is female, third in the list, hence group 6–8 rather than 3–5.
            case 2:
                switch (smokingOptionValue) {
                    case 1:
                        return 6;
                    case 2:
                        return 7;
                    case 3:
                        return 8;
                }
                break;
            case 3:
                switch (smokingOptionValue) {
                    case 1:
                        return 3;
                    case 2:
                        return 4;
                    case 3:
                        return 5;
                }
                break;
            case 4:
                switch (smokingOptionValue) {
                    case 1:
                        return 9;
                    case 2:
                        return 10;
                    case 3:
                        return 11;
                }
                break;
        }

        return -1;
    }

}
