/*
 * Holds the values of a profile form as plain mutable fields, each with a getter and a setter, and
 * does no checking or conversion of its own. The two lists start empty and the two times start at
 * -1. The strings, home and organization start null until set. The list setters store the caller's
 * list object itself, so later changes to that list show through here. Only the travel criteria
 * are fixed: the object is created with the profile, has no setter, and is changed through its
 * getter.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile a member edits, handed to User.changeProfile to be saved. Times are minutes after
 * midnight, -1 for none; commute days are day numbers.
 */
public class Profile {

    private String mUserName;
    private String mFirstName;
    private String mLastName;
    private int mGender;
    private int mSmokes;
    private int mCommuter;
    private int mTimeZoneId;
    private boolean mBaselineSetup;
    private int mBaselineDays;
    private int mBaselineMode;
    /**
     * Null until setHome is called.
     */
    private Location mHome;
    /**
     * Null until setOrganization is called, with no other default.
     */
    private Organization mOrganization;
    /**
     * Empty by default, meaning no commute days chosen. getCommuteDays returns this list itself,
     * so adding to the result changes the profile.
     */
    private List<Integer> mCommuteDays = new ArrayList<Integer>();
    /**
     * For example, leaving at 8:30 is stored as 8 * 60 + 30 = 510.
     */
    private int mDepartTime = -1;
    /**
     * For example, returning at 17:45 is stored as 17 * 60 + 45 = 1065.
     */
    private int mReturnTime = -1;
    private boolean mCovidVaccinated;
    private boolean mCovidMask;
    private String mAboutMe;
    /**
     * Shares the same list rules as the commute days: it starts empty and getLanguages hands out
     * the stored list.
     */
    private List<String> mLanguages = new ArrayList<String>();
    /**
     * Final and created inline, so the same TravelCriteria lives as long as the profile.
     */
    private final TravelCriteria mTravelCriteria = new TravelCriteria();

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getSmokes() {
        return mSmokes;
    }

    public void setSmokes(int smokes) {
        mSmokes = smokes;
    }

    public int getCommuter() {
        return mCommuter;
    }

    public void setCommuter(int commuter) {
        mCommuter = commuter;
    }

    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    public boolean isBaselineSetup() {
        return mBaselineSetup;
    }

    public void setBaselineSetup(boolean baselineSetup) {
        mBaselineSetup = baselineSetup;
    }

    public int getBaselineDays() {
        return mBaselineDays;
    }

    public void setBaselineDays(int baselineDays) {
        mBaselineDays = baselineDays;
    }

    public int getBaselineMode() {
        return mBaselineMode;
    }

    public void setBaselineMode(int baselineMode) {
        mBaselineMode = baselineMode;
    }

    public Location getHome() {
        return mHome;
    }

    public void setHome(Location home) {
        mHome = home;
    }

    public Organization getOrganization() {
        return mOrganization;
    }

    public void setOrganization(Organization organization) {
        mOrganization = organization;
    }

    public List<Integer> getCommuteDays() {
        return mCommuteDays;
    }

    /**
     * Stores the given reference, and null is accepted, in which case getCommuteDays returns null
     * instead of the empty default.
     */
    public void setCommuteDays(List<Integer> commuteDays) {
        mCommuteDays = commuteDays;
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    public void setDepartTime(int departTime) {
        mDepartTime = departTime;
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public void setReturnTime(int returnTime) {
        mReturnTime = returnTime;
    }

    public boolean isCovidVaccinated() {
        return mCovidVaccinated;
    }

    public void setCovidVaccinated(boolean covidVaccinated) {
        mCovidVaccinated = covidVaccinated;
    }

    public boolean isCovidMask() {
        return mCovidMask;
    }

    public void setCovidMask(boolean covidMask) {
        mCovidMask = covidMask;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    public void setAboutMe(String aboutMe) {
        mAboutMe = aboutMe;
    }

    public List<String> getLanguages() {
        return mLanguages;
    }

    /**
     * Like setCommuteDays, keeps the caller's list or null as given.
     */
    public void setLanguages(List<String> languages) {
        mLanguages = languages;
    }

    /**
     * Changed in place; never null.
     */
    public TravelCriteria getTravelCriteria() {
        return mTravelCriteria;
    }
}
