package com.peldaria.qummute.model;

import java.util.Date;

/**
 * The options of the transit route search: leave at or arrive by a date and time, the longest
 * walk in miles (0 for any), and whether reservation-only or eligibility-restricted services may
 * be used. Until the user sets the time (manuallySetDateTime), searches leave now.
 */
public class TransitCriteria {
    private Date mDateTime;
    private boolean mArriveBy;
    private double mWalkDistance;
    private boolean mReservations;
    private boolean mEligibility;
    private boolean mManuallySetDateTime;

    public TransitCriteria() {
        mDateTime = new Date();
        mWalkDistance = 0.0;
    }

    /**
     * The copy shares the Date, so a copy whose time was not set again still holds the very same
     * Date as its source.
     */
    public TransitCriteria(TransitCriteria criteria) {
        this();
        if (criteria != null) {
            mDateTime = criteria.getDateTime();
            mArriveBy = criteria.isArriveBy();
            mWalkDistance = criteria.getWalkDistance();
            mReservations = criteria.isReservations();
            mEligibility = criteria.isEligibility();
            mManuallySetDateTime = criteria.isManuallySetDateTime();
        }
    }

    public boolean isEqualTo(TransitCriteria criteria) {
        return criteria != null && mDateTime.equals(criteria.getDateTime()) && mArriveBy == criteria.isArriveBy()
                && mWalkDistance == criteria.getWalkDistance() && mReservations == criteria.isReservations()
                && mEligibility == criteria.isEligibility();
    }

    /** The time a search uses: the one set by the user, otherwise now (which is then kept). */
    Date searchDateTime() {
        if (!mManuallySetDateTime) {
            mDateTime = new Date();
        }
        return mDateTime;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public void setDateTime(Date dateTime) {
        mDateTime = dateTime;
    }

    public boolean isArriveBy() {
        return mArriveBy;
    }

    public void setArriveBy(boolean arriveBy) {
        mArriveBy = arriveBy;
    }

    public double getWalkDistance() {
        return mWalkDistance;
    }

    public void setWalkDistance(double walkDistance) {
        mWalkDistance = walkDistance;
    }

    public boolean isReservations() {
        return mReservations;
    }

    public void setReservations(boolean reservations) {
        mReservations = reservations;
    }

    public boolean isEligibility() {
        return mEligibility;
    }

    public void setEligibility(boolean eligibility) {
        mEligibility = eligibility;
    }

    public boolean isManuallySetDateTime() {
        return mManuallySetDateTime;
    }

    public void setManuallySetDateTime(boolean manuallySetDateTime) {
        mManuallySetDateTime = manuallySetDateTime;
    }
}
