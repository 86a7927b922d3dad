/*
 * Holds one carpool search's trip and refine options, turns them into the search request's
 * parameters with parameters(), and tells whether a search is still current through
 * isEqualToMatchesCriteria and the criteria-changed flag. The setters for origin, destination and
 * trip type raise that flag, and the first two also drop the boundary for their end, which
 * setBoundaries fills again. resetCriteria clears everything and calls resetRefineOptions, which
 * restores only the refine defaults. Both constructors start from those defaults, and the copy
 * constructor then overwrites them.
 */
package com.peldaria.qummute.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What the trip planner searches for: the trip (origin, destination, trip type 1 commute, 2
 * one-time, 3 event or destination) and the refine options that narrow the carpool matches.
 * Times are minutes after midnight (-1 for any), the time flexibility is in minutes, gender 1 and
 * smokers 1 mean any, language "-1" any, last active 0 any. Changing the trip raises the
 * criteria-changed flag, which the planner clears once it has searched again.
 */
public class MatchesCriteria {
    /**
     * Null until set; haveOriginAndDestination and parameters() need both ends placed.
     */
    private Location mOrigin;
    private Location mDestination;
    /**
     * Set only through setBoundaries and dropped to null when its place is replaced, so after
     * setOrigin or setDestination the old end's boundary is gone until setBoundaries runs again.
     */
    private Boundary mOriginBoundary;
    private Boundary mDestinationBoundary;
    /**
     * 0 after a reset, below the documented 1 to 3; setTripType raises the flag only when the
     * value really changes.
     */
    private int mTripType;
    private int mEventDestinationId;
    private boolean mVanpools;
    /**
     * Raised by setOrigin, setDestination and setTripType; lowered by resetCriteria and by
     * setCriteriaChanged(false).
     */
    private boolean mCriteriaChanged;
    /**
     * Compared with List.equals, so order matters: [1, 3] and [3, 1] count as different criteria.
     */
    private List<Integer> mCommuteDays;
    private int mDepartTime;
    private int mReturnTime;
    private int mTimeFlex;
    private int mGender;
    private String mLanguage;
    private int mLastActiveDays;
    private Date mJoinAfterDate;
    private int mSmokers;
    private boolean mMask;
    private boolean mVaccinated;
    private boolean mOrg;
    private int mOrgAffiliationId;
    private int mOrgSubgroupId;

    public MatchesCriteria() {
        resetCriteria();
    }

    /** A copy with its own commute day list; the places are shared. */
    public MatchesCriteria(MatchesCriteria criteria) {
        // this() first applies the defaults, so a null argument yields a fresh default criteria
        // instead of failing.
        this();
        if (criteria != null) {
            mOrigin = criteria.mOrigin;
            mDestination = criteria.mDestination;
            mOriginBoundary = criteria.mOriginBoundary;
            mDestinationBoundary = criteria.mDestinationBoundary;
            mTripType = criteria.mTripType;
            mEventDestinationId = criteria.mEventDestinationId;
            mVanpools = criteria.mVanpools;
            mCriteriaChanged = criteria.mCriteriaChanged;
            // A new list, so editing one copy's days leaves the other's alone; the join-after
            // Date, by contrast, is the same object in both.
            mCommuteDays = new ArrayList<>(criteria.mCommuteDays);
            mDepartTime = criteria.mDepartTime;
            mReturnTime = criteria.mReturnTime;
            mTimeFlex = criteria.mTimeFlex;
            mGender = criteria.mGender;
            mLanguage = criteria.mLanguage;
            mLastActiveDays = criteria.mLastActiveDays;
            mJoinAfterDate = criteria.mJoinAfterDate;
            mSmokers = criteria.mSmokers;
            mMask = criteria.mMask;
            mVaccinated = criteria.mVaccinated;
            mOrg = criteria.mOrg;
            mOrgAffiliationId = criteria.mOrgAffiliationId;
            mOrgSubgroupId = criteria.mOrgSubgroupId;
        }
    }

    /** Forgets the trip and the refine options. */
    public void resetCriteria() {
        // Clears the flag too, so a reset alone does not ask for a new search.
        mOrigin = null;
        mDestination = null;
        mOriginBoundary = null;
        mDestinationBoundary = null;
        mTripType = 0;
        mEventDestinationId = 0;
        mVanpools = false;
        mCriteriaChanged = false;
        resetRefineOptions();
    }

    /** Back to any member: weekdays, any time with 30 minutes flexibility, no other filter. */
    public void resetRefineOptions() {
        // A new list each time, so a list handed out earlier by getCommuteDays keeps its old
        // contents.
        mCommuteDays = new ArrayList<>(java.util.Arrays.asList(1, 2, 3, 4, 5));
        mDepartTime = -1;
        mReturnTime = -1;
        mTimeFlex = 30;
        mGender = 1;
        mLanguage = "-1";
        mLastActiveDays = 0;
        mJoinAfterDate = null;
        mSmokers = 1;
        mMask = false;
        mVaccinated = false;
        mOrg = false;
        mOrgAffiliationId = 0;
        mOrgSubgroupId = 0;
    }

    /**
     * Both ends must exist and have coordinates; parameters() reads the latitude and longitude of
     * both without checking.
     */
    public boolean haveOriginAndDestination() {
        return mOrigin != null && mDestination != null && mOrigin.haveLatitudeAndLongitude() && mDestination.haveLatitudeAndLongitude();
    }

    /** Compares the trip and every refine option; the flags and the boundaries do not count. */
    public boolean isEqualToMatchesCriteria(MatchesCriteria criteria) {
        // The places match by coordinates alone through samePlace, so two Location objects at the
        // same point count as equal whatever else differs.
        return criteria != null && samePlace(mOrigin, criteria.mOrigin) && samePlace(mDestination, criteria.mDestination)
                && mTripType == criteria.mTripType && mEventDestinationId == criteria.mEventDestinationId
                && mVanpools == criteria.mVanpools && mCommuteDays.equals(criteria.mCommuteDays)
                && mDepartTime == criteria.mDepartTime && mReturnTime == criteria.mReturnTime && mTimeFlex == criteria.mTimeFlex
                && mGender == criteria.mGender && Objects.equals(mLanguage, criteria.mLanguage)
                && mLastActiveDays == criteria.mLastActiveDays && Objects.equals(mJoinAfterDate, criteria.mJoinAfterDate)
                && mSmokers == criteria.mSmokers && mMask == criteria.mMask && mVaccinated == criteria.mVaccinated
                && mOrg == criteria.mOrg && mOrgAffiliationId == criteria.mOrgAffiliationId && mOrgSubgroupId == criteria.mOrgSubgroupId;
    }

    /**
     * Two nulls match and one null does not; otherwise doubles must be exactly equal, so 51.5 and
     * 51.50000001 differ.
     */
    private static boolean samePlace(Location a, Location b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }

    /** The search request's parameters. */
    Map<String, Object> parameters() {
        // Every value is a String except "days[]", which is a List<String>; for days [1, 2, 3, 4,
        // 5] that list holds "1" through "5".
        Map<String, Object> parameters = new java.util.HashMap<>();
        // Throws NullPointerException when origin or destination is null, so
        // haveOriginAndDestination has to hold first.
        parameters.put("origin_latitude", String.valueOf(mOrigin.getLatitude()));
        parameters.put("origin_longitude", String.valueOf(mOrigin.getLongitude()));
        parameters.put("destination_latitude", String.valueOf(mDestination.getLatitude()));
        parameters.put("destination_longitude", String.valueOf(mDestination.getLongitude()));
        parameters.put("trip_type", String.valueOf(mTripType));
        parameters.put("event_destination_id", String.valueOf(mEventDestinationId));
        parameters.put("vanpools", mVanpools ? "1" : "0");
        List<String> days = new ArrayList<>();
        for (Integer day : mCommuteDays) {
            days.add(String.valueOf(day));
        }
        parameters.put("days[]", days);
        parameters.put("depart_time", String.valueOf(mDepartTime));
        parameters.put("return_time", String.valueOf(mReturnTime));
        parameters.put("time_flex", String.valueOf(mTimeFlex));
        parameters.put("gender", String.valueOf(mGender));
        // A null language is sent as "-1", the any value.
        parameters.put("language", mLanguage != null ? mLanguage : "-1");
        parameters.put("last_active_days", String.valueOf(mLastActiveDays));
        // Epoch milliseconds: a date one second after the epoch is sent as "1000"; with no date
        // the value is an empty string.
        parameters.put("join_after", mJoinAfterDate != null ? String.valueOf(mJoinAfterDate.getTime()) : "");
        parameters.put("smokers", String.valueOf(mSmokers));
        parameters.put("mask", mMask ? "1" : "0");
        parameters.put("vaccinated", mVaccinated ? "1" : "0");
        parameters.put("org", mOrg ? "1" : "0");
        parameters.put("org_affiliation_id", String.valueOf(mOrgAffiliationId));
        parameters.put("org_subgroup_id", String.valueOf(mOrgSubgroupId));
        return parameters;
    }

    /**
     * Package-private, so only code in this package stores boundaries; unlike setOrigin, it leaves
     * the flag alone.
     */
    void setBoundaries(Boundary originBoundary, Boundary destinationBoundary) {
        mOriginBoundary = originBoundary;
        mDestinationBoundary = destinationBoundary;
    }

    public Location getOrigin() {
        return mOrigin;
    }

    /**
     * Raises the flag even when the same place is set again, unlike setTripType.
     */
    public void setOrigin(Location origin) {
        mOrigin = origin;
        mOriginBoundary = null;
        mCriteriaChanged = true;
    }

    public Location getDestination() {
        return mDestination;
    }

    public void setDestination(Location destination) {
        mDestination = destination;
        mDestinationBoundary = null;
        mCriteriaChanged = true;
    }

    public Boundary getOriginBoundary() {
        return mOriginBoundary;
    }

    public Boundary getDestinationBoundary() {
        return mDestinationBoundary;
    }

    public int getTripType() {
        return mTripType;
    }

    public void setTripType(int tripType) {
        if (tripType != mTripType) {
            mTripType = tripType;
            mCriteriaChanged = true;
        }
    }

    public int getEventDestinationId() {
        return mEventDestinationId;
    }

    /**
     * Leaves the criteria-changed flag as it is, as does setVanpools, though both values take part
     * in isEqualToMatchesCriteria.
     */
    public void setEventDestinationId(int eventDestinationId) {
        mEventDestinationId = eventDestinationId;
    }

    public void setVanpools(boolean vanpools) {
        mVanpools = vanpools;
    }

    public boolean isCriteriaChanged() {
        return mCriteriaChanged;
    }

    public void setCriteriaChanged(boolean criteriaChanged) {
        mCriteriaChanged = criteriaChanged;
    }

    /**
     * Returns the live list; changing it changes these criteria without raising the flag.
     */
    public List<Integer> getCommuteDays() {
        return mCommuteDays;
    }

    /**
     * Copies the caller's list, so later edits to it do not leak in; a null list throws
     * NullPointerException.
     */
    public void changeCommuteDays(List<Integer> commuteDays) {
        mCommuteDays = new ArrayList<>(commuteDays);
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

    public int getTimeFlex() {
        return mTimeFlex;
    }

    public void setTimeFlex(int timeFlex) {
        mTimeFlex = timeFlex;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public int getLastActiveDays() {
        return mLastActiveDays;
    }

    public void setLastActiveDays(int lastActiveDays) {
        mLastActiveDays = lastActiveDays;
    }

    public Date getJoinAfterDate() {
        return mJoinAfterDate;
    }

    public void setJoinAfterDate(Date joinAfterDate) {
        mJoinAfterDate = joinAfterDate;
    }

    public int getSmokers() {
        return mSmokers;
    }

    public void setSmokers(int smokers) {
        mSmokers = smokers;
    }

    public boolean isMask() {
        return mMask;
    }

    public void setMask(boolean mask) {
        mMask = mask;
    }

    public boolean isVaccinated() {
        return mVaccinated;
    }

    public void setVaccinated(boolean vaccinated) {
        mVaccinated = vaccinated;
    }

    public boolean isOrg() {
        return mOrg;
    }

    public void setOrg(boolean org) {
        mOrg = org;
    }

    public int getOrgAffiliationId() {
        return mOrgAffiliationId;
    }

    public void setOrgAffiliationId(int orgAffiliationId) {
        mOrgAffiliationId = orgAffiliationId;
    }

    public int getOrgSubgroupId() {
        return mOrgSubgroupId;
    }

    public void setOrgSubgroupId(int orgSubgroupId) {
        mOrgSubgroupId = orgSubgroupId;
    }

    /**
     * The area the search looks in around one end of the trip, as the search answer gives it
     * ("northeast_outer" and "southwest_outer" corners).
     */
    public static class Boundary {
        /**
         * Corners of the outer area, read once when the answer is parsed and not replaced
         * afterwards.
         */
        private final LatLng mNortheastOuter;
        private final LatLng mSouthwestOuter;

        /**
         * Both corner keys must hold objects: optJSONObject gives null for a missing one, and the
         * lines below would then throw NullPointerException. A missing latitude or longitude
         * inside a corner becomes NaN through optDouble.
         */
        Boundary(JSONObject jsonObject) {
            JSONObject northeast = jsonObject.optJSONObject("northeast_outer");
            JSONObject southwest = jsonObject.optJSONObject("southwest_outer");
            mNortheastOuter = new LatLng(northeast.optDouble("latitude"), northeast.optDouble("longitude"));
            mSouthwestOuter = new LatLng(southwest.optDouble("latitude"), southwest.optDouble("longitude"));
        }

        public LatLng getNortheastOuter() {
            return mNortheastOuter;
        }

        public LatLng getSouthwestOuter() {
            return mSouthwestOuter;
        }
    }
}
